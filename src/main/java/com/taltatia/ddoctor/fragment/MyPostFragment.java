/*
 * Shows a paged list of posts by the user id passed in as seeuid, requested in pages of 10 from
 * the user post list endpoint and displayed through a PostListAdapter. initView builds the views
 * under a LoadingView overlay, initData attaches the adapter and sends the first request, and the
 * fragment itself receives the Volley response, error and pull-to-refresh callbacks. The inherited
 * mOffset carries the paging position: refresh sets it to 0, and reaching the footer while idle
 * adds 10 when the last response said more posts exist. Each returned Post is wrapped in a
 * ProcessPostData before it reaches the adapter, and tapping a row opens PostDetailActivity for
 * that post's id.
 */
package com.taltatia.ddoctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.home.PostListAdapter;
import com.taltatia.ddoctor.model.Post;
import com.taltatia.ddoctor.model.PostlistBean;
import com.taltatia.ddoctor.model.ProcessPostData;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.slide.IntentUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.LoadingView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * user's post list page 我发布的话题
 * 
 */
public class MyPostFragment extends NoTabFragment implements
		Response.Listener<PostlistBean>, Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener {

	private FrameLayout view;
	private ImageView mNoThingView;
	private SwipeRefreshLayout mRefreshLayout;
	private ListView mListView;
	private PostListAdapter mListAdapter;

	/**
	 * Last visible row index from onScroll, compared with the adapter count to tell that the
	 * footer row is visible.
	 */
	private int mLastItemIndex;
	/**
	 * Copied from each response that has data; it starts false, so no next page is requested
	 * before the first response.
	 */
	private boolean hasMore;
	private long mSeeuid;
	private View footerview;

	private LoadingView mLoadingView;

	/**
	 * Puts seeuid into the argument bundle that initView reads; the fragment must be built here
	 * for getArguments() to hold it.
	 */
	public static MyPostFragment newInstance(long seeuid) {

		MyPostFragment fragment = new MyPostFragment();

		Bundle bundle = new Bundle();
		bundle.putLong("seeuid", seeuid);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.list_layout_notitle;
	}

	@Override
	protected void initView(View view) {
		mSeeuid = getArguments().getLong("seeuid");
		// The root must be a FrameLayout, since the loading overlay is added to it.
		this.view = (FrameLayout) view;
		showLoadingView();
		mNoThingView = (ImageView) view.findViewById(R.id.panel_kongyemian);
		mRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_fresh_layout);
		mRefreshLayout.setOnRefreshListener(this);
		mRefreshLayout.setColorScheme(R.color.color1, R.color.color2,
				R.color.color3, R.color.color4);
		footerview = View.inflate(mContext, R.layout.item_footer_view, null);
		((TextView) footerview.findViewById(R.id.txtData)).setText("正在加载...");
		footerview.setVisibility(View.INVISIBLE);

		mListView = (ListView) view.findViewById(R.id.list_view);

		// Added as not selectable, so a tap on the footer fires no item click; it is shown only
		// while a next page is requested.
		mListView.addFooterView(footerview, null, false);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void initData() {
		mListAdapter = new PostListAdapter(mContext);
		mListView.setAdapter(mListAdapter);

		request();
	}

	/**
	 * Unlike the question lists, the query carries no viewer uid, only seeuid, the offset and a
	 * limit of 10. Offline, nothing is sent and the loading_duanwang image is shown in place of
	 * the list.
	 */
	private void request() {
		hideLoadingView();
		mRefreshLayout.setRefreshing(false);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("seeuid", "" + mSeeuid);
		params.put("offset", String.valueOf(mOffset));
		params.put("limit", String.valueOf(10));
		if (Utils.isNetworkConnected(mContext)) {
			mNoThingView.setVisibility(View.GONE);
			NetworkRequest.post("http://app.petclinic.example/post/v1/userpostlist",
					params, PostlistBean.class, this, this);
		} else {
			mNoThingView.setImageResource(R.drawable.loading_duanwang);
			mNoThingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideLoadingView();
		mRefreshLayout.setRefreshing(false);
		footerview.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onRefresh() {
		// Sets paging back to the first page; the old rows stay until onResponse clears the
		// adapter at offset 0.
		mRefreshLayout.setRefreshing(true);
		mOffset = 0;
		request();
	}

	@Override
	public void onResponse(PostlistBean response) {
		if (response != null && response.data != null) {

			List<Post> PostList = response.data.posts;
			// The first page replaces the adapter contents and shows the panel_kongyemian image if
			// no posts came back; later pages only append.
			if (mOffset == 0) {
				mListAdapter.clear();
				if (PostList == null || PostList.size() == 0) {
					mNoThingView
							.setImageResource(R.drawable.panel_kongyemian);
					mNoThingView.setVisibility(View.VISIBLE);
				}
			}
			if (PostList != null && PostList.size() > 0) {
				// Each Post becomes the postdata of a new ProcessPostData, keeping the server
				// order, since the adapter takes that wrapper type.
				List<ProcessPostData> processPostList = new ArrayList<ProcessPostData>();
				for (int i = 0; i < PostList.size(); i++) {

					ProcessPostData pdata = new ProcessPostData();
					pdata.postdata = PostList.get(i);
					processPostList.add(pdata);
				}
				mListAdapter.addPostListData(processPostList);
			}
			hasMore = response.data.hasMore;
		}
		// Runs even when the response or its data is null, so the refresh spinner, footer and
		// overlay are cleared in every case.
		mRefreshLayout.setRefreshing(false);
		footerview.setVisibility(View.INVISIBLE);
		hideLoadingView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the adapter directly because no header views are added; the post's pid
		// is passed on as post_id.
		ProcessPostData processPostData = mListAdapter
				.getItem(position);
		Bundle extras = new Bundle();
		extras.putLong("post_id", processPostData.postdata.pid);
		Intent intent = new Intent(mContext, PostDetailActivity.class);
		intent.putExtras(extras);
		IntentUtils.getInstance().startActivity(mContext, intent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// the footer row sits at index getCount(), so this means the list is scrolled to the end
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& mLastItemIndex == mListAdapter.getCount()) {
			if (hasMore) {
				// Steps one page of 10 forward before requesting, for example from 0 to 10 for the
				// second page.
				mOffset += 10;
				footerview.setVisibility(View.VISIBLE);
				request();
			} else {
				Utils.showToast(mContext, R.string.no_more_content);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible 4 with 7 visible rows gives 10, equal to getCount() when ten
		// posts are loaded, so the footer is on screen.
		this.mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * Reuses or builds the overlay, detaches it from any earlier parent because a view can have
	 * only one, then fills the root frame with it.
	 */
	private void showLoadingView() {
		if (mLoadingView == null) {
			mLoadingView = new LoadingView(getActivity());
			mLoadingView.setBackgroundColor(getResources().getColor(
					R.color.background_color));
		}
		ViewParent viewParent = mLoadingView.getParent();
		if (viewParent != null) {
			((ViewGroup) viewParent).removeView(mLoadingView);
		}
		view.addView(mLoadingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	private void hideLoadingView() {
		if (mLoadingView != null) {
			ViewParent viewParent = mLoadingView.getParent();
			if (viewParent != null) {
				((ViewGroup) viewParent).removeView(mLoadingView);
			}
			// Clearing the reference makes the next showLoadingView create a fresh overlay.
			mLoadingView = null;
		}
	}
}
