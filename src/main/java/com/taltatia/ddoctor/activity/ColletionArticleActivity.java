/*
 * Shows a paged, pull-to-refresh list of favorited articles, either the signed-in user's own (from
 * == 203) or another user's (seeuid extra). onCreate builds the views, and initData attaches the
 * adapter and fires the first request, which posts offset and limit to the favor-list endpoint.
 * onResponse replaces the rows when offset is 0 and appends them otherwise. Pull-to-refresh resets
 * the offset to 0, while stopping a scroll at the footer advances it by one page if the last
 * response reported more. Item clicks open the article with the adapter index as request code, so
 * onActivityResult can update that item's favor flag.
 */
package com.taltatia.ddoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.adapter.TopicArticleListAdapter;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.health.CouponWebActivity;
import com.taltatia.ddoctor.model.MyColletionTpDetailModel;
import com.taltatia.ddoctor.model.TopiclDetailListModel;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

public class ColletionArticleActivity extends BaseActivity implements
		Response.Listener<MyColletionTpDetailModel>, Response.ErrorListener,
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener, View.OnClickListener {

	private ListView mListView;
	/**
	 * Page size sent as limit; it is also the step by which mOffset advances.
	 */
	protected static final int mLimit = 10;
	private View mHeaderView;
	private TopicArticleListAdapter mListAdapter;
	private ImageView mNoThingView;
	private TextView mGoView;
	private List<TopiclDetailListModel.DetailsData> mList;
	private SwipeRefreshLayout mRefreshLayout;
	/**
	 * Copied from the last successful response; gates loading the next page.
	 */
	private boolean hasMore;
	/**
	 * Offset of the page being requested; 0 means the first page, and rows are then replaced
	 * rather than appended.
	 */
	private int mOffset;
	/**
	 * User whose favorites are listed; stays -1 if the intent lacks the extra, in which case no
	 * seeuid parameter is sent.
	 */
	private long mSeeuid;
	private View footerview;

	/**
	 * Derived in onScroll and compared with the adapter count to detect that the footer is on
	 * screen.
	 */
	private int mLastItemIndex;
	/**
	 * 203 selects the signed-in user's own collection; -1 if the extra is absent.
	 */
	private int mFrom;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_layout);
		BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
		showLoadingView();
		Intent intent = getIntent();
		if (intent != null) {
			mSeeuid = intent.getLongExtra("seeuid", -1);
			mFrom = intent.getIntExtra("from", -1);
		}

		mHeaderView = View.inflate(this, R.layout.my_colletion_articlehearder,
				null);
		TextView headerText = (TextView) mHeaderView
				.findViewById(R.id.list_title_mycolletion);
		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
		mNoThingView = (ImageView) findViewById(R.id.panel_kongyemian);
		mGoView =  (TextView) findViewById(R.id.go_findfragment);
		mGoView.setOnClickListener(this);
		// In the own-collection mode, mSeeuid is overwritten with the current user's id, whatever
		// the intent carried.
		if (mFrom == 203) {
			mSeeuid = Config.getUserId(this);
			titleView.setTitle("我收藏的文章");
			headerText.setText("我的收藏");
		} else {
			titleView.setTitle("Ta收藏的文章");
			headerText.setText("Ta的收藏");
		}

		mRefreshLayout.setOnRefreshListener(this);
		mRefreshLayout.setColorScheme(R.color.color1, R.color.color2,
				R.color.color3, R.color.color4);

		footerview = View.inflate(this, R.layout.item_footer_view, null);
		TextView txtData = (TextView) footerview.findViewById(R.id.txtData);
		txtData.setText("正在加载...");
		// INVISIBLE rather than GONE keeps the footer's space; it is shown only while a further
		// page loads.
		footerview.setVisibility(View.INVISIBLE);

		mListView = (ListView) findViewById(R.id.list_view);
		// The header is non-selectable and takes list position 0, which shifts every click
		// position by one.
		mListView.addHeaderView(mHeaderView, null, false);
		mListView.addFooterView(footerview, null, false);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		initData();

	}

	protected void initData() {
		mListAdapter = new TopicArticleListAdapter(this, mFrom);
		mListView.setAdapter(mListAdapter);
		request();

	}

	/**
	 * If offline, nothing is sent and the disconnected image replaces the header; mOffset keeps
	 * its value, so a later scroll retries the same page.
	 */
	private void request() {
		hideLoadingView();
		mRefreshLayout.setRefreshing(false);
		if (Utils.isNetworkConnected(this)) {
			mNoThingView.setVisibility(View.GONE);
			mHeaderView.setVisibility(View.VISIBLE);
			HashMap<String, String> params = new HashMap<String, String>();
			// The token goes only when logged in and in own mode; otherwise seeuid if known; with
			// neither, only paging is sent.
			if (Config.isLogin(this) && mFrom == 203) {
				params.put("DUID", String.valueOf(Config.getUserToken(this)));
			} else if (mSeeuid != -1) {
				params.put("seeuid", String.valueOf(mSeeuid));
			}
			// For example, the third page sends offset 20 and limit 10.
			params.put("offset", String.valueOf(mOffset));
			params.put("limit", String.valueOf(mLimit));

			NetworkRequest.post("https://api.petclinic.example/wiki/v1/favorlist?", params,
					MyColletionTpDetailModel.class, this, this);
		} else {
			mNoThingView
					.setImageResource(R.drawable.loading_duanwang);
			mNoThingView.setVisibility(View.VISIBLE);
			mHeaderView.setVisibility(View.GONE);
		}

	}

	@Override
	public void onRefresh() {
		mRefreshLayout.setRefreshing(true);
		// Resetting to 0 makes onResponse clear the adapter before adding rows.
		mOffset = 0;
		request();

	}

	@Override
	public void onResponse(MyColletionTpDetailModel response) {
		// A null response or null data changes no rows; only the spinner, footer and loading view
		// are reset.
		if (response != null && response.data != null) {
			mList = response.data.list;
			// On the first page an empty result hides the header and shows the empty-state image,
			// and the go button is visible only in own mode.
			if (mOffset == 0) {
				mListAdapter.clear();
				if (mList == null || mList.size() == 0) {
					mHeaderView.setVisibility(View.GONE);
					mNoThingView.setImageResource(R.drawable.panel_kongyemian);
					mNoThingView.setVisibility(View.VISIBLE);
					if (mFrom != 203) {
						mGoView.setVisibility(View.INVISIBLE);
					}else{
						mGoView.setVisibility(View.VISIBLE);
					}
				}
			}
			if (mList != null && mList.size() > 0) {
				for (int i = 0; i < mList.size(); i++) {
					// Every returned item comes from a favorites list, so each is flagged as
					// favored before display.
					mList.get(i).hasfavor =1;
				}
				mListAdapter.addData(mList);
			}
			hasMore = response.data.hasMore;
		}
		mRefreshLayout.setRefreshing(false);
		footerview.setVisibility(View.INVISIBLE);
		hideLoadingView();

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		mRefreshLayout.setRefreshing(false);
		footerview.setVisibility(View.INVISIBLE);
		hideLoadingView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Subtracting 1 skips the header: list position 1 maps to adapter index 0.
		TopiclDetailListModel.DetailsData item = mListAdapter
				.getItem(position - 1);
		Intent it = new Intent();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("topic_detail_item", item);
		it.putExtras(mBundle);
		if (mFrom == 203) {
			it.putExtra("from", 500);
		}
		it.setClass(this, CouponWebActivity.class);
		// The adapter index is used as request code so onActivityResult can find the item that was
		// opened.
		startActivityForResult(it, position - 1);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// With 10 rows plus the header and footer all on screen (first 0, visible 12), this gives
		// 10, equal to the adapter count, meaning the footer is in view.
		mLastItemIndex = firstVisibleItem + visibleItemCount - 2;

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// More is loaded only once scrolling stops with the footer visible.
		if (scrollState == SCROLL_STATE_IDLE
				&& mLastItemIndex == mListAdapter.getCount()) {
			if (hasMore) {
				footerview.setVisibility(View.VISIBLE);
				// For example, offset goes from 0 to 10 for the second page.
				mOffset = mOffset + mLimit;
				request();
			} else {
				Utils.showToast(this, R.string.no_more_content);
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A positive result marks the item favored, and -1 (RESULT_OK) clears the flag; other
		// codes such as 0 (RESULT_CANCELED) leave it unchanged.
		if (requestCode >= 0 && resultCode > 0) {
			mListAdapter.getItem(requestCode).hasfavor = 1;
			mListAdapter.notifyDataSetChanged();
		} else if (requestCode >= 0 && resultCode == -1) {
			mListAdapter.getItem(requestCode).hasfavor = 0;
			mListAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens MainActivity with tab_index 1, shown only from the empty own-collection state.
		case R.id.go_findfragment:
			Bundle b = new Bundle();
			Intent it =new Intent();
			b.putInt("tab_index", 1);
			it.putExtras(b);
			it.setClass(this, MainActivity.class);
			startActivity(it);
			break;

		default:
			break;
		}
	}

}
