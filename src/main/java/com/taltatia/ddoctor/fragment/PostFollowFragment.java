/*
 * Shows a paged list of posts for the "seeuid" argument, loaded from the follow-post endpoint with
 * the current user's token, reloaded by swipe-to-refresh and extended when the list is scrolled to
 * its end. initView must run before initData, which sets up the adapter and sends the first
 * request. request sends the token, offset, user id and limit; onResponse wraps each returned post
 * in a ProcessPostData before handing the batch to the adapter, and onErrorResponse rolls back a
 * failed page. mOffset, mLoadingMore and hasMore are shared between the scroll handler, both
 * callbacks and cancelLoadMore.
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

import com.taltatia.ddoctor.Config;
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

public class PostFollowFragment extends NoTabFragment implements
		Response.Listener<PostlistBean>, Response.ErrorListener,
		SwipeRefreshLayout.OnRefreshListener {

	private ListView mListView;
	private PostListAdapter mListAdapter;
	/**
	 * Loading row at the bottom, visible only while the next page is requested.
	 */
	private View footerview;
	/**
	 * Position of the last visible row including the footer; equals the adapter count exactly when
	 * the footer is on screen.
	 */
	private int mLastItemIndex;
	/**
	 * Copied from each non-null response; decides whether reaching the end loads more or shows a
	 * toast.
	 */
	private boolean hasMore;
	/**
	 * Guards against sending a second next-page request before the first one finishes.
	 */
	private boolean mLoadingMore;

	private ImageView mNoThingView;

	/** The swipe-to-refresh layout. */
	private SwipeRefreshLayout mRefreshLayout;
	private FrameLayout view;

	private long mSeeuid;
	private LoadingView mLoadingView;


	/**
	 * The user id goes through the arguments bundle so it is still there when the fragment is
	 * re-created.
	 */
	public static PostFollowFragment newInstance(long seeuid) {
		PostFollowFragment fragment = new PostFollowFragment();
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
		this.view = (FrameLayout) view;
		mRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_fresh_layout);
		mNoThingView = (ImageView) view.findViewById(R.id.panel_kongyemian);

		mRefreshLayout.setOnRefreshListener(this);
		mRefreshLayout.setColorScheme(R.color.color1, R.color.color2,
				R.color.color3, R.color.color4);

		// The overlay hides the empty list until request runs.
		showLoadingView();
		footerview = View.inflate(mContext, R.layout.item_footer_view, null);
		((TextView) footerview.findViewById(R.id.txtData))
				.setText("正在加载...");
		footerview.setVisibility(View.INVISIBLE);

		mListView = (ListView) view.findViewById(R.id.list_view);
		// A non-selectable footer with no data keeps click positions aligned with adapter items.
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

	private void request() {
		hideLoadingView();
		mRefreshLayout.setRefreshing(false);
		// Offline: nothing is sent, any pending load-more offset is undone and the no-network
		// image replaces the list.
		if (Utils.isNetworkConnected(mContext)) {
			mNoThingView.setVisibility(View.GONE);

			final HashMap<String, String> params = new HashMap<String, String>();
			// The user token is sent as a string, together with the paging window offset and
			// limit.
			params.put("DUID", "" + Config.getUserToken(getActivity()));
			params.put("offset", String.valueOf(mOffset));
			params.put("seeuid", ""+mSeeuid);
			params.put("limit", String.valueOf(mLimit));

			NetworkRequest.post("https://api.example/post/v1/followpostlist", params,
					PostlistBean.class, this, this);
		} else {
			cancelLoadMore();
			mNoThingView.setImageResource(R.drawable.loading_duanwang);
			mNoThingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		cancelLoadMore();
		mRefreshLayout.setRefreshing(false);
		footerview.setVisibility(View.INVISIBLE);
		hideLoadingView();
	}

	@Override
	public void onRefresh() {
		mRefreshLayout.setRefreshing(true);
		// A refresh always starts from offset 0, which makes onResponse clear the adapter.
		mOffset = 0;
		mLoadingMore = false;
		request();
	}

	@Override
	public void onResponse(PostlistBean response) {
		if (response != null && response.data != null) {
			final List<Post> PostList = response.data.posts;
			// Only the first page may replace the list or show the empty-list image; later pages
			// are appended.
			if (mOffset == 0) {
				mListAdapter.clear();
				if (PostList == null || PostList.size() == 0) {
					mNoThingView.setImageResource(R.drawable.panel_kongyemian);
					mNoThingView.setVisibility(View.VISIBLE);
				}
			}
			if (PostList != null && PostList.size() > 0) {
				// Each post is wrapped in a ProcessPostData because the adapter takes that type,
				// not Post.
				final List<ProcessPostData> processPostList = new ArrayList<ProcessPostData>();
				for (int i = 0; i < PostList.size(); i++) {
					ProcessPostData pdata = new ProcessPostData();
					pdata.postdata = PostList.get(i);
					processPostList.add(pdata);
				}
				mListAdapter.addPostListData(processPostList);
			}
			hasMore = response.data.hasMore;
		}
		// Reset whether or not the response held data, so the list can page again.
		mLoadingMore = false;
		mRefreshLayout.setRefreshing(false);
		footerview.setVisibility(View.INVISIBLE);
		hideLoadingView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final ProcessPostData processPostData = mListAdapter.getItem(position);
		final Bundle extras = new Bundle();
		// The id of the tapped post is passed to the detail screen under "post_id".
		extras.putLong("post_id", processPostData.postdata.pid);
		final Intent intent = new Intent(mContext, PostDetailActivity.class);
		intent.putExtras(extras);
		IntentUtils.getInstance().startActivity(mContext, intent);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& mLastItemIndex == mListAdapter.getCount()) {
			if (hasMore) {
				if (mLoadingMore) {
					return;
				}
				mLoadingMore = true;
				// Example: offset 20 with limit 20 becomes 40 to request the third page.
				mOffset += mLimit;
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
		mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
	}

	/**
	 * Called on failure or when offline; if a next-page request was pending, its offset step is
	 * reversed, e.g. 40 back to 20, so the page is retried on the next scroll.
	 */
	private void cancelLoadMore() {
		if (mLoadingMore) {
			mOffset -= mLimit;
			mLoadingMore = false;
		}
	}

	/**
	 * Builds the overlay lazily, removes it from any earlier parent, then stacks it over the list
	 * at full size.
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

		view.addView(mLoadingView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Nulling the field makes showLoadingView create a new overlay next time.
	 */
	private void hideLoadingView() {
		if (mLoadingView != null) {
			ViewParent viewParent = mLoadingView.getParent();
			if (viewParent != null) {
				((ViewGroup) viewParent).removeView(mLoadingView);
			}

			mLoadingView = null;
		}
	}

}
