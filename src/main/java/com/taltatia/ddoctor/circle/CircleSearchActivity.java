/*
 * Searches circles by free text or by a preset tag and shows the results 20 at a time in a list.
 * The search button, a tag tap and scrolling to the list's end all call request(), which posts to
 * one of two endpoints; onResponse appends each page to the adapter and onErrorResponse rolls the
 * page back. mOffset, mIsDataLoading and the footer's visibility are shared across these callbacks
 * to drive paging. Tapping a result opens its details by circle id.
 */
package com.taltatia.ddoctor.circle;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Circle;
import com.taltatia.ddoctor.model.CircleListDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.LoadingView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CircleSearchActivity extends BaseActivity implements OnTagClickedListener,
		Response.Listener<CircleListDoc>, Response.ErrorListener,
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	/**
	 * Sent as the request limit and used as the offset step between pages.
	 */
	private static final int PAGE_SIZE = 20;

	private CircleListAdapter mListAdapter;
	private EditText mSearchEdit;
	private LoadingView mEmptyView;
	private TextView mFootView;
	private SearchTagGroupView mTagGroupView;
	private List<String> mListTags;
	/**
	 * Offset of the page being requested; a later page is 20, 40 and so on.
	 */
	private int mOffset;
	/**
	 * Position of the last visible row, updated by onScroll and read when scrolling stops.
	 */
	private int mLastItemIndex;
	/**
	 * True from request() until a response or error arrives; it stops the scroll handler from
	 * firing duplicate page requests.
	 */
	private boolean mIsDataLoading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_search);
		setTitle(R.string.circle_search);

		mSearchEdit = (EditText) findViewById(R.id.edit_search);

		mEmptyView = new LoadingView(this);
		mEmptyView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999,
				12f);
		mFootView.setBackgroundColor(0xffffffff);
		mFootView.setGravity(Gravity.CENTER);
		mFootView.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, dp2px(36)));
		mFootView.setVisibility(View.GONE);

		mListAdapter = new CircleListAdapter(this);
		ListView searchList = (ListView) findViewById(R.id.search_list);
		// Passing false makes the loading footer non-selectable, so it does not act as a result
		// row.
		searchList.addFooterView(mFootView, null, false);

		// The empty view is added to the list's parent first so that setEmptyView has a view in
		// the layout to show.
		ViewGroup container = (ViewGroup) searchList.getParent();
		container.addView(mEmptyView);

		searchList.setEmptyView(mEmptyView);
		searchList.setAdapter(mListAdapter);
		searchList.setOnItemClickListener(this);
		searchList.setVisibility(View.GONE);
		searchList.setOnScrollListener(this);

		mTagGroupView = (SearchTagGroupView) findViewById(R.id.tag_group_view);
		mListTags = Config.getCircleTags(this);
		if (null != mListTags && mListTags.size() > 0) {
			mTagGroupView.setTags(mListTags);
			mTagGroupView.setOnTagClickedListener(this);
		} else {
			mTagGroupView.setVisibility(View.GONE);
		}
	}

	public void onSearchButtonClicked(View v) {
		String query = mSearchEdit.getText().toString();
		// An empty query is ignored; a new query resets paging and clears earlier results.
		if (!TextUtils.isEmpty(query)) {
			mOffset = 0;
			mListAdapter.clearData();
			request(query);
		}
	}

	private void request(String query) {
		mIsDataLoading = true;

		// The footer's loading text is shown only for later pages, not for the first one.
		if (mOffset > 0) {
			mFootView.setVisibility(View.VISIBLE);
		}

		boolean istag = false;
		// A query counts as a tag search only if it exactly equals a configured tag. For example,
		// with tags ["a", "b"], "a" is sent as tag=a and "ab" as name=ab.
		if (mListTags != null && mListTags.size() > 0) {
			for (String t : mListTags) {
				if (query.equals(t)) {
					istag = true;
					break;
				}
			}
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		if (istag) {
			params.put("tag", query);
		} else {
			params.put("name", query);
		}

		params.put("offset", String.valueOf(mOffset));
		params.put("limit", String.valueOf(PAGE_SIZE));

		String url = "http://app.host.example/circle/v1/searchname";
		if (istag) {
			url = "http://app.host.example/circle/v1/search";
		}

		NetworkRequest.post(url, params, CircleListDoc.class, this, this);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		if (!Utils.isNetworkConnected(this)) {
			Utils.showToast(this, R.string.network_invalid);
		} else {
			Utils.showToast(this, R.string.circle_search_null);
		}
		// Steps back one page so the next scroll retries the page that failed; a failed first page
		// stays at 0.
		if (mOffset > 0) {
			mOffset -= PAGE_SIZE;
		}
		mIsDataLoading = false;
		mFootView.setVisibility(View.GONE);
	}

	@Override
	public void onResponse(CircleListDoc response) {
		List<Circle> queryCircleList = null;
		if (null != response && null != response.data) {
			queryCircleList = response.data.circles;
		}

		// An empty page only shows a toast, and the list keeps its current rows.
		if (queryCircleList == null || queryCircleList.size() <= 0) {
			Utils.showToast(this, R.string.circle_search_null);
		} else {
			mListAdapter.addData(queryCircleList, false);

			mTagGroupView.setVisibility(View.GONE);
			findViewById(R.id.list_container).setVisibility(View.VISIBLE);
		}

		mFootView.setVisibility(View.GONE);

		mIsDataLoading = false;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The footer sits at the position equal to the adapter count. With 20 rows, if the first
		// visible row is 5 and 16 rows are visible, the last index is 20, so offset 20 is
		// requested.
		if (scrollState == SCROLL_STATE_IDLE
				&& mLastItemIndex == mListAdapter.getCount()
				&& !mIsDataLoading) {
			mOffset += PAGE_SIZE;
			String query = mSearchEdit.getText().toString();
			request(query);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onTagClicked(String tag) {
		mSearchEdit.setText(tag);
		request(tag);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Circle circle = mListAdapter.getItem(position);
		Intent intent = new Intent(this, CircleDetailsActivity.class);
		// The details screen gets only the circle id.
		intent.putExtra("circle_id", circle.cid);
		startActivity(intent);
	}
}
