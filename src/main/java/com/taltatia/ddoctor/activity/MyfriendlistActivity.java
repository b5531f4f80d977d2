/*
 * Lets the user pick up to five followed users from a paged list and invite them to reply to the
 * post given by the pid extra. request() fetches the follow list one page at a time. onResponse
 * appends each page, and the scroll listener asks for the next page while the server reports more.
 * Tapping a row toggles that user's id in uids. The title bar button opens a confirmation dialog,
 * whose send button posts the joined ids and closes the screen.
 */
package com.taltatia.ddoctor.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.adapter.MyfriendListAdapter;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.MyfriendListBean;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyfriendlistActivity extends BaseActivity implements
		Response.Listener<MyfriendListBean>,
		SwipeRefreshLayout.OnRefreshListener, Response.ErrorListener,
		android.widget.AbsListView.OnScrollListener, View.OnClickListener,
		AdapterView.OnItemClickListener {

	/**
	 * Number of friends asked for per request, and also the step mOffset advances by, so the third
	 * page starts at offset 20.
	 */
	private static final int PAGE_SIZE = 10;

	/**
	 * Offset of the next page to fetch. It is reset to 0 on pull-to-refresh.
	 */
	private int mOffset = 0;
	private SwipeRefreshLayout mRefreshLayout;
	private ListView mlistView;
	private ImageView mNohasView;

	private RelativeLayout footerview;
	private TextView footerviewTxt;
	private MyfriendListAdapter mListAdapter;
	/**
	 * Selected friend ids as strings, in tap order. onItemClick caps the list at five, and getUids
	 * joins it for sending.
	 */
	public List<String> uids;
	private Dialog dialog;
	/**
	 * Post the invitation is for, or -1 if the intent has no pid extra.
	 */
	private long pid;

	/**
	 * Server flag from the last response saying whether another page exists. It stays false until
	 * the first response arrives.
	 */
	private boolean hasMore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myfriend_list);
		BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
		titleView.setTitle("选择好友");
		titleView.setRightViewText("发送邀请");
		titleView.setRightOnClick(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// uids is created later in onCreate, but this listener only runs on a click, after
				// onCreate has finished.
				if (uids.size() == 0) {
					Utils.showToast(MyfriendlistActivity.this, "你没有选择好友");
				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							MyfriendlistActivity.this);
					View dialogView = LayoutInflater.from(
							MyfriendlistActivity.this).inflate(
							R.layout.sendinvit_dialog_layout, null);
					builder.setView(dialogView);
					TextView count = (TextView) dialogView
							.findViewById(R.id.invit_count);
					// For example, three selected friends show as 共3人.
					count.setText("共" + uids.size() + "人");
					// Both dialog buttons route to this activity's onClick, which tells them apart
					// by view id.
					dialogView.findViewById(R.id.send_post).setOnClickListener(
							MyfriendlistActivity.this);
					dialogView.findViewById(R.id.send_cancel)
							.setOnClickListener(MyfriendlistActivity.this);
					dialog = builder.create();
					dialog.show();
				}
			}
		});
		Intent intent = getIntent();
		if (intent != null) {
			pid = intent.getLongExtra("pid", -1);
		}
		uids = new ArrayList<String>();

		mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
		mRefreshLayout.setColorScheme(R.color.main_color, R.color.color2,
				R.color.color3, R.color.color4);
		mRefreshLayout.setOnRefreshListener(this);
		footerview = (RelativeLayout) LayoutInflater.from(
				MyfriendlistActivity.this).inflate(R.layout.item_footer_view,
				null);
		footerviewTxt = (TextView) footerview.findViewById(R.id.txtData);
		footerviewTxt.setText("正在加载...");
		footerview.setVisibility(View.INVISIBLE);
		mlistView = (ListView) findViewById(R.id.list_view);
		mNohasView = (ImageView) findViewById(R.id.icon_haoyou_empty);
		mListAdapter = new MyfriendListAdapter(this);
		mlistView.setAdapter(mListAdapter);
		mlistView.setOnItemClickListener(this);
		mlistView.setOnScrollListener(this);
		showLoadingView();
		request();
	}

	private void request() {
		Map<String, String> params = new HashMap<String, String>();
		if (Config.isLogin(this)) {
			// The token is sent only when logged in. Otherwise the request goes out without DUID.
			params.put("DUID", Config.getUserToken(this));
		}
		params.put("offset", String.valueOf(mOffset));
		params.put("limit", String.valueOf(PAGE_SIZE));
		// This activity receives the parsed MyfriendListBean in onResponse and any failure in
		// onErrorResponse.
		NetworkRequest.post("https://api.example/post/v1/followlist", params,
				MyfriendListBean.class, this, this);
		hideLoadingView();
		mRefreshLayout.setRefreshing(false);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		hideLoadingView();
		footerview.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onRefresh() {
		mRefreshLayout.setRefreshing(true);
		// Clears the loaded rows and restarts from offset 0, so the first page replaces the list
		// instead of being appended.
		mListAdapter.clear();
		mOffset = 0;
		request();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.send_post:
			dialog.cancel();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("DUID", Config.getUserToken(MyfriendlistActivity.this));
			params.put("pid", "" + pid);
			// Sends the ids as a bracketed comma list, so ids 12 and 34 become [12,34].
			params.put("uids", "[" + getUids() + "]");
			// No response type or listeners are passed, so the reply is not examined and the
			// screen finishes right away.
			NetworkRequest.post("https://api.example/post/v1/invitereply", params,
					null, null);
			finish();
			break;
		case R.id.send_cancel:
			dialog.cancel();
			break;

		default:
			break;
		}
	}

	@Override
	public void onResponse(MyfriendListBean response) {
		// A null response or null data leaves the list unchanged, but the refresh indicator,
		// loading view and footer are still reset below.
		if (response != null && response.data != null) {
			List<MyfriendListBean.FriendInfo> myfriendList = response.data.follows;
			hasMore = response.data.hasMore;
			if (myfriendList != null && myfriendList.size() > 0) {
				mListAdapter.addData(myfriendList);
			} else {
				mNohasView.setVisibility(View.VISIBLE);
			}
		}

		mRefreshLayout.setRefreshing(false);
		hideLoadingView();
		footerview.setVisibility(View.GONE);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// load the next page once scrolling stops at the last item
		if (scrollState == SCROLL_STATE_IDLE) {
			// getCount covers every adapter row, so this holds only when the very last row is on
			// screen.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if (hasMore) {
					// Advances by a full page before asking, from 0 to 10 after the first page.
					mOffset += PAGE_SIZE;
					request();
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Joins the selected ids with commas and no spaces: 7, 9, 15 gives "7,9,15", and an empty list
	 * gives an empty string.
	 */
	public String getUids() {
		int count = uids.size();
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < count; i++) {
			builder.append(uids.get(i));
			if (i < count - 1) {
				builder.append(',');
			}
		}
		return builder.toString();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MyfriendListBean.FriendInfo item = mListAdapter.getItem(position);
		ImageView addImageView = (ImageView) (view
				.findViewById(R.id.icon_add_yaoqing));

		// Ids are compared as strings, so fuid goes through the same String.valueOf conversion for
		// lookup, removal and adding.
		if (uids.contains(String.valueOf(item.fuid))) {
			uids.remove(String.valueOf(item.fuid));
			// The icon on the tapped row view is swapped to match its new selected state.
			addImageView.setImageResource(R.drawable.icon_yaoqing1);
		} else {
			// A sixth pick is refused with a toast; removing a selected friend first frees a slot.
			if (uids.size() < 5) {
				uids.add(String.valueOf(item.fuid));
				addImageView.setImageResource(R.drawable.icon_yaoqing2);
			} else
				Utils.showToast(this, "最多邀请 5 个好友回复哦～～～");
		}
	}
}
