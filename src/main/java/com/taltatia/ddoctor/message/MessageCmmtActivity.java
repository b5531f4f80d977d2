/*
 * Shows a paged, pull-to-refresh list of the comment messages the user has received. initView
 * builds the screen, attaches a MessageCmmtListAdapter to the PullRefreshLayout and starts the
 * first load. The listener's top and bottom callbacks call getList with true or false. Each call
 * posts the offset, a page size of 10 and the user token. parseJson turns the reply into
 * CmmtMessageModel items and stores hasMore and the next offset in the activity. updateUI then
 * hands these to the adapter and shows or hides the empty view.
 */
package com.taltatia.ddoctor.message;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.widget.refreshlayout.IVerticalRefreshListener;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.message.model.CmmtMessageModel;
import com.taltatia.ddoctor.message.request.MessageCmmtRequest;
import com.taltatia.ddoctor.utils.DogConstans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageCmmtActivity extends BaseActivity {

	private View nothingView;
	private PullRefreshLayout mSwipeRefreshLayout;

	private MessageCmmtListAdapter mMessageCmmtListAdapter;

	/**
	 * A top pull reloads from offset zero, and a bottom load asks for the page after the offset
	 * the server last returned; the scroll and no-more callbacks do nothing.
	 */
	private IVerticalRefreshListener mIVerticalRefreshListener = new IVerticalRefreshListener() {

		@Override
		public void onTopLoad() {
			getList(true);
		}

		@Override
		public void onBottomLoad() {
			getList(false);
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		}

		@Override
		public void onNoMoreLoad(boolean fromTop) {

		}
	};

	@Override
	protected void initView() {
		super.initView();

		setContentView(R.layout.activity_list);
		((BaseTitleBar) findViewById(R.id.title_bar)).setTitle("我收到的评论");
		nothingView = findViewById(R.id.nothing_view);
		mSwipeRefreshLayout = (PullRefreshLayout) findViewById(R.id.listview);
		mSwipeRefreshLayout.setPreLoad(PullRefreshLayout.PRELOAD);
		mSwipeRefreshLayout.setOnVerticalRefreshListener(mIVerticalRefreshListener);

		mMessageCmmtListAdapter = new MessageCmmtListAdapter(this);
		mSwipeRefreshLayout.setAdapter(mMessageCmmtListAdapter);
		// The progress indicator is hidden in both updateUI and onError, so either outcome of this
		// first request clears it.
		showProgress();
		getList(true);
	}

	/**
	 * Written by parseJson from the reply's "hasMore" flag, which is false when absent, and passed
	 * to the adapter on every update.
	 */
	private boolean hasMore;

	private void getList(final boolean fromTop) {
		MessageCmmtRequest mMessageCmmtRequest = new MessageCmmtRequest();
		if (fromTop) {
			// Without this reset, a top pull would resend the offset saved from the previous reply
			// instead of starting at the first page.
			mOffset = 0;
		}
		mMessageCmmtRequest.addPostParam("offset", "" + mOffset);
		mMessageCmmtRequest.addPostParam("limit", "" + 10);
		mMessageCmmtRequest.addPostParam("DUID", Config.getUserToken(this));

		netUtil.AsyncString(mMessageCmmtRequest, new StringRequestCallBack() {

			// A new callback, and so a new list, is created for each getList call, so the adapter
			// receives only this page's items along with fromTop.
			ArrayList<Object> arrayList = new ArrayList<Object>();

			@Override
			public void parseJson(JSONObject jsonObject, boolean fromCache) throws Exception {
				super.parseJson(jsonObject, fromCache);

				JSONObject dataObject = jsonObject.optJSONObject(DogConstans.JSON_KEY_DATA);
				hasMore = dataObject.optBoolean("hasMore", false);
				// The next offset comes from the server rather than from counting items: if a
				// reply to offset 0 says 10, the next bottom load sends 10. A missing value reads
				// as 0.
				mOffset = dataObject.optInt("offset");

				JSONArray listJs = dataObject.optJSONArray("list");
				CmmtMessageModel item = null;
				// A missing "list" leaves the page empty instead of failing; an element that is
				// not a JSON object makes getJSONObject throw.
				if (listJs != null) {
					for (int i = 0; i < listJs.length(); i++) {
						item = new CmmtMessageModel(listJs.getJSONObject(i));
						arrayList.add(item);
					}
				}
			}


			@Override
			public void updateUI(String response, boolean fromCache) {
				super.updateUI(response, fromCache);

				mMessageCmmtListAdapter.updateUI(fromTop, hasMore, mSwipeRefreshLayout, arrayList);

				// The empty view appears only when a top load returns no items; an empty bottom
				// page keeps the existing rows visible and hides it.
				if (fromTop && arrayList.size() == 0) {
					nothingView.setVisibility(View.VISIBLE);
				} else {
					nothingView.setVisibility(View.GONE);
				}

				hideProgress();
			}


			@Override
			public void onError(VolleyError error) {
				// On failure the list keeps what it had; only the progress indicator is cleared.
				super.onError(error);
				hideProgress();
			}
		});
	}

}
