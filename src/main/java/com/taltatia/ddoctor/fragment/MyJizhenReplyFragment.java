/*
 * Shows a paged list of questions tied to the user id passed in as seeuid, requested in pages of
 * 10 from the user answer endpoint and shown through a NewQuestionAdapter. initView builds the
 * views under a LoadingView overlay, initData attaches the adapter and sends the first request,
 * and the Volley callbacks update the list, placeholder and footer. The inherited mOffset is the
 * paging position: refresh sets it to 0, and reaching the footer while idle adds 10 when the last
 * response reported more. mLoadingMore keeps a second next-page request from starting, and
 * cancelLoadMore takes back the offset step when a page is not fetched.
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
import com.taltatia.ddoctor.home.NewQuestionAdapter;
import com.taltatia.ddoctor.home.NewQuestionDoc;
import com.taltatia.ddoctor.model.Question;
import com.taltatia.ddoctor.question.QuestionDetailsActivity;
import com.taltatia.ddoctor.slide.IntentUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.LoadingView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

public class MyJizhenReplyFragment extends NoTabFragment implements
		Response.Listener<NewQuestionDoc> {
	private FrameLayout view;
	private ImageView mNoThingView;
	private SwipeRefreshLayout mRefreshLayout;
	private ListView mListView;
	private NewQuestionAdapter mListAdapter;

	/**
	 * Last visible row index from onScroll; it matches the adapter count only when the footer row
	 * is visible.
	 */
	private int mLastItemIndex;
	/**
	 * Set from each response that has data; false until the first page arrives, so scrolling then
	 * only shows the no-more toast.
	 */
	private boolean hasMore;
	/**
	 * Guards the next-page path so one request runs at a time; cleared on response, on failure and
	 * when the network is down.
	 */
	private boolean mLoadingMore;
	private long mSeeuid;
	private View footerview;
	private List<Question> qsList;
	private LoadingView mLoadingView;

	public static MyJizhenReplyFragment newInstance(long seeuid) {
		MyJizhenReplyFragment fragment = new MyJizhenReplyFragment();

		Bundle bundle = new Bundle();
		bundle.putLong("seeuid", seeuid);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.list_layout_notitle_10dp;
	}

	@Override
	protected void initView(View view) {
		// Reads the seeuid stored by newInstance; the fragment must be created through it so the
		// arguments exist.
		mSeeuid = getArguments().getLong("seeuid");
		this.view = (FrameLayout) view;
		showLoadingView();
		mNoThingView = (ImageView) view.findViewById(R.id.panel_kongyemian);
		mRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_fresh_layout);
		mRefreshLayout.setOnRefreshListener(this);
		mRefreshLayout.setColorScheme(R.color.color1, R.color.color2,
				R.color.color3, R.color.color4);
		mListView = (ListView) view.findViewById(R.id.list_view);
		footerview = View.inflate(mContext, R.layout.item_footer_view, null);
		((TextView) footerview.findViewById(R.id.txtData)).setText("正在加载...");
		footerview.setVisibility(View.INVISIBLE);
		// Added as not selectable, so tapping it fires no item click, and made visible only while
		// a next page loads.
		mListView.addFooterView(footerview, null, false);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
	}

	@Override
	protected void initData() {
		mListAdapter = new NewQuestionAdapter(mContext);
		mListView.setAdapter(mListAdapter);

		request();
	}

	@Override
	public void onRefresh() {
		// The adapter is not cleared here; old rows stay until the first-page response clears them
		// in onResponse.
		mRefreshLayout.setRefreshing(true);
		mOffset = 0;
		mLoadingMore = false;
		request();
	}

	/**
	 * Builds the page query from the viewer uid, seeuid, mOffset and a fixed limit of 10. Offline,
	 * no request is sent, a pending load-more is rolled back and the loading_duanwang image is
	 * shown.
	 */
	private void request() {
		hideLoadingView();
		mRefreshLayout.setRefreshing(false);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", "" + Config.getUserId(getActivity()));
		params.put("seeuid", "" + mSeeuid);
		params.put("offset", String.valueOf(mOffset));
		params.put("limit", String.valueOf(10));
		if (Utils.isNetworkConnected(mContext)) {
			mNoThingView.setVisibility(View.GONE);
			NetworkRequest.post("http://app.petclinic.example/user/v3/answer",
					params, NewQuestionDoc.class, this, this);
		} else {
			cancelLoadMore();
			mNoThingView.setImageResource(R.drawable.loading_duanwang);
			mNoThingView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResponse(NewQuestionDoc response) {
		if (response != null && response.data != null) {
			qsList = response.data.questions;
			// A response at offset 0 replaces the list and shows the panel_kongyemian image when
			// it is empty; later offsets only append.
			if (mOffset == 0) {
				mListAdapter.clear();
				if (qsList == null || qsList.size() == 0) {
					mNoThingView
							.setImageResource(R.drawable.panel_kongyemian);
					mNoThingView.setVisibility(View.VISIBLE);
				}
			}
			if (qsList != null && qsList.size() > 0) {

				mListAdapter.addData(qsList);
			}

			hasMore = response.data.hasMore;
		}
		mLoadingMore = false;
		mRefreshLayout.setRefreshing(false);
		footerview.setVisibility(View.INVISIBLE);
		hideLoadingView();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// For a failed next page, for example offset 20, this restores 10 so the next scroll asks
		// for the same page.
		cancelLoadMore();
		mRefreshLayout.setRefreshing(false);
		footerview.setVisibility(View.INVISIBLE);
		hideLoadingView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position maps straight to the adapter since no header views are added.
		Question question = mListAdapter.getItem(position);
		Intent intent = new Intent(mContext, QuestionDetailsActivity.class);
		intent.putExtra("question_id", question.qid);
		IntentUtils.getInstance().startActivity(mContext, intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Example: first visible 8 with 3 visible rows gives 10; with ten items loaded the footer
		// sits at index 10 and the end is reached.
		mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// the footer row sits at index getCount(), so this means the list is scrolled to the end
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
				&& mLastItemIndex == mListAdapter.getCount()) {
			if (hasMore) {
				if (mLoadingMore) {
					return;
				}
				mLoadingMore = true;
				footerview.setVisibility(View.VISIBLE);
				// Steps one page of 10 forward before requesting, for example from 10 to 20.
				mOffset += 10;
				request();
			} else {
				Utils.showToast(mContext, R.string.no_more_content);
			}
		}
	}

	/**
	 * Only reverses a step made by a load-more; a refresh or first request has mLoadingMore false
	 * and keeps its offset.
	 */
	private void cancelLoadMore() {
		if (mLoadingMore) {
			mOffset -= 10;
			mLoadingMore = false;
		}
	}

	/**
	 * Reuses or builds the overlay, takes it out of any earlier parent first, then adds it over
	 * the whole root frame.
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
			// Clearing the reference makes the next showLoadingView create a new overlay.
			mLoadingView = null;
		}
	}
}
