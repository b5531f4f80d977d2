/*
 * Shows the main message screen as a pull-to-refresh list: one summary entry at the top, followed
 * by paged question messages. Unlike the other lists, it starts loading in onResume rather than
 * initView, so the list reloads every time the screen returns to the foreground. getList posts the
 * offset, a page size of 10 and the user token. On a top load, parseJson builds three
 * LittleMessageModel summaries from the "agree", "comment" and "postreply" objects and prepends
 * them as a single element. Paging state and question items are read from the "questionlist"
 * object. updateUI passes the page to MessageListAdapter.
 */
package com.taltatia.ddoctor.message;

import android.support.v7.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.widget.refreshlayout.IVerticalRefreshListener;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.message.model.LittleMessageModel;
import com.taltatia.ddoctor.message.model.QuestionMessageModel;
import com.taltatia.ddoctor.message.request.MessageRequest;
import com.taltatia.ddoctor.utils.DogConstans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageNewActivity extends BaseActivity {

	private PullRefreshLayout mSwipeRefreshLayout;

	private MessageListAdapter mMessageListAdapter;
	/**
	 * These summary models are rebuilt from the reply on every top load and kept between loads;
	 * bottom loads leave them unchanged.
	 */
	public LittleMessageModel agreeData;
	private LittleMessageModel cmmtData;
	private LittleMessageModel postData;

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
		((BaseTitleBar) findViewById(R.id.title_bar)).setTitle("消息");
		mSwipeRefreshLayout = (PullRefreshLayout) findViewById(R.id.listview);
		mSwipeRefreshLayout.setPreLoad(PullRefreshLayout.PRELOAD);
		mSwipeRefreshLayout.setOnVerticalRefreshListener(mIVerticalRefreshListener);

		mMessageListAdapter = new MessageListAdapter(this);
		mSwipeRefreshLayout.setAdapter(mMessageListAdapter);
		// No request is sent here, because onResume issues the first top load right after the
		// screen is created.
		showProgress();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume restarts the list from offset zero, replacing whatever pages were loaded
		// before.
		getList(true);
	}

	private boolean hasMore;


	private void getList(final boolean fromTop) {
		MessageRequest mMessageRequest = new MessageRequest();
		if (fromTop) {
			// The reset makes a top load begin at the first question page; bottom loads reuse the
			// offset stored from the last reply.
			mOffset = 0;
		}
		mMessageRequest.addPostParam("offset", "" + mOffset);
		mMessageRequest.addPostParam("limit", "" + 10);
		mMessageRequest.addPostParam("DUID", Config.getUserToken(this));

		netUtil.AsyncString(mMessageRequest, new StringRequestCallBack() {

			ArrayList<Object> arrayList = new ArrayList<Object>();

			@Override
			public void parseJson(JSONObject jsonObject, boolean fromCache) throws Exception {
				super.parseJson(jsonObject, fromCache);

				JSONObject dataObject = jsonObject.optJSONObject(DogConstans.JSON_KEY_DATA);

				// Only "questionlist" carries the paging fields and items; the other three objects
				// feed the summary entry.
				JSONObject questionDataJs = dataObject.optJSONObject("questionlist");
				JSONObject postDataJs = dataObject.optJSONObject("postreply");
				JSONObject agreeDataJs = dataObject.optJSONObject("agree");
				JSONObject cmmtDataJs = dataObject.optJSONObject("comment");
				// Only top loads build the summary, so it appears once at the head of the first
				// page; later pages contain question items only. The order agree, comment,
				// postreply at indices 0, 1, 2 is fixed.
				if (fromTop) {
					agreeData = new LittleMessageModel(agreeDataJs);
					cmmtData = new LittleMessageModel(cmmtDataJs);
					postData = new LittleMessageModel(postDataJs);

					ArrayList<LittleMessageModel> list = new ArrayList<LittleMessageModel>();
					list.add(0, agreeData);
					list.add(1, cmmtData);
					list.add(2, postData);
					// The three-model list goes in as one element, so the adapter's first item is
					// an ArrayList, not a message model. A top load with 10 questions gives 11
					// elements.
					arrayList.add(0, list);
				}

				// hasMore and the offset come from "questionlist", not from the data root; a
				// missing offset reads as 0.
				hasMore = questionDataJs.optBoolean("hasMore", false);
				mOffset = questionDataJs.optInt("offset");

				JSONArray listJs = questionDataJs.optJSONArray("list");
				QuestionMessageModel item = null;
				if (listJs != null) {
					for (int i = 0; i < listJs.length(); i++) {
						item = new QuestionMessageModel(listJs.getJSONObject(i));
						arrayList.add(item);
					}
				}
			}


			@Override
			public void updateUI(String response, boolean fromCache) {
				super.updateUI(response, fromCache);

				// There is no empty view here, since a top page always holds at least the summary
				// element.
				mMessageListAdapter.updateUI(fromTop, hasMore, mSwipeRefreshLayout, arrayList);

				hideProgress();
			}


			@Override
			public void onError(VolleyError error) {
				super.onError(error);
				hideProgress();
			}
		});
	}

}
