/*
 * Shows a combined search screen for one keyword, with matching posts and matching questions built
 * as rows in two fixed layouts. The keyword and an optional tag id arrive in the launching intent,
 * and request() sends them to the search list endpoint with Volley. onResponse rebuilds both
 * sections and keeps the returned lists in mPostist and mQstlist, and onClick later resolves row
 * taps through them by index. A new search from the button or the keyboard goes through
 * performSearch. It updates the saved history, replaces mTag, drops the tag id and sends the
 * request again.
 */
package com.taltatia.ddoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltatia.ddoctor.Analytics;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.ask.AskActivity;
import com.taltatia.ddoctor.model.Post;
import com.taltatia.ddoctor.model.Question;
import com.taltatia.ddoctor.model.SearchAllBean;
import com.taltatia.ddoctor.model.SearchHistoryData;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.question.QuestionDetailsActivity;
import com.taltatia.ddoctor.slide.IntentUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchAllActivity extends FragmentActivity implements
		Response.Listener<SearchAllBean>, View.OnClickListener, Response.ErrorListener {
	/**
	 * Current keyword: sent as "info", highlighted in result titles and passed on to the full post
	 * and question lists.
	 */
	private String mTag;
	private LinearLayout post_layout;
	private SearchHistoryData mHistoryData;// 历史数据
	private Gson mGson;

	/**
	 * Kept from the last response so that a row's index tag can be mapped back to its question in
	 * onClick.
	 */
	private List<Question> mQstlist;
	private List<Post> mPostist;
	/**
	 * -1 means no tag id, and the "tid" parameter is then left out.
	 */
	private long mTagID;
	private ViewHolder viewhodler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_search_all);
		Intent intent = getIntent();
		if (intent != null) {
			mTag = intent.getStringExtra("search_tag");
			// A missing extra gives -1, the same "no tag" value that request() checks.
			mTagID = intent.getLongExtra("search_hot_tagID", -1);
		}
		// May return null when nothing is saved, and performSearch handles that case.
		mHistoryData = Config.getSearchHistory(this);
		mGson = new Gson();

		viewhodler = new SearchAllActivity.ViewHolder();
		viewhodler.searchTopView = findViewById(R.id.search_top_view);
		viewhodler.mSearchEditText = (EditText) viewhodler.searchTopView
				.findViewById(R.id.et_search);
		viewhodler.mDeleteImage = (ImageView) findViewById(R.id.iv_delete);
		viewhodler.mBackBtn = (ImageView) findViewById(R.id.btn_back);
		viewhodler.mSearchBtn = (ImageView) findViewById(R.id.btn_search);

		viewhodler.mDeleteImage.setOnClickListener(this);
		viewhodler.mBackBtn.setOnClickListener(this);
		viewhodler.mSearchBtn.setOnClickListener(this);
		post_layout = (LinearLayout) findViewById(R.id.search_post_linear);

		viewhodler.search_question_layout = (LinearLayout) findViewById(R.id.search_question_layout);
		viewhodler.post_all = (TextView) findViewById(R.id.post_all);
		viewhodler.question_all = (TextView) findViewById(R.id.question_all);

		viewhodler.post_all.setOnClickListener(this);
		viewhodler.question_all.setOnClickListener(this);

		viewhodler.mSearchEditText.setText(mTag);
		viewhodler.mSearchEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the keyboard's search action starts a search, and other actions
						// return false so the default handling still runs.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getCurrentFocus()
									.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							performSearch(viewhodler.mSearchEditText.getText().toString());
							return true;
						}
						return false;
					}
				});
		// The first load uses the keyword and tag id from the intent, before any typed search.
		request();
	}

	public void request() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("info", mTag);
		// A typed search resets mTagID to -1, so only the first request from a hot tag carries
		// "tid".
		if (mTagID != -1) {
			params.put("tid", "" + mTagID);
		}
		// Type "0" asks for the combined result with both posts and questions.
		params.put("type", "0");
		params.put("DUID", Config.getUserToken(this));
		// This activity is both the success and the error listener, so the reply arrives in
		// onResponse or onErrorResponse.
		NetworkRequest.post("https://app.search-api.example/post/v1/searchlist", params, SearchAllBean.class,
				this, this);
	}

	@Override
	public void onResponse(SearchAllBean response) {
		// A non-zero errNo is ignored, and the previous results stay on screen.
		if (response.errNo == 0) {
			if (response.data != null) {
				if (response.data.postlist != null
						&& response.data.postlist.size() > 0) {
					mPostist = response.data.postlist;
					viewhodler.post_all.setVisibility(View.VISIBLE);
					// Clearing first keeps a second search from adding rows after the old ones.
					post_layout.removeAllViews();
					for (int i = 0; i < response.data.postlist.size(); i++) {
						final Post data = response.data.postlist.get(i);
						LinearLayout postItem_laytout = (LinearLayout) LayoutInflater
								.from(this).inflate(R.layout.search_item_post,
										null);
						TextView tz_question = (TextView) postItem_laytout
								.findViewById(R.id.tz_question);
						TextView tz_huifu = (TextView) postItem_laytout
								.findViewById(R.id.tz_huifu);
						TextView timeView = (TextView) postItem_laytout
								.findViewById(R.id.create_time);
						View line = postItem_laytout
								.findViewById(R.id.half_divider);
						tz_question.setText(setContent(data, data.title));
						tz_huifu.setText(data.reply_num);
						timeView.setText(Utils.TimeSinceNow(this,
								data.create_time));
						// The last row gets a full-width 1px divider with no margins, so it closes
						// the section instead of showing the indented half divider.
						if (i == response.data.postlist.size() - 1) {
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 1);
							lp.setMargins(0, 0, 0, 0);
							line.setLayoutParams(lp);
						}
						// The row index set here is read back in onClick to pick mPostist.get(i).
						postItem_laytout.setTag(i);
						postItem_laytout.setOnClickListener(this);
						post_layout.addView(postItem_laytout);
					}
					// With fewer than three posts, for example two, an "add post" entry is
					// appended and the "all posts" link is hidden. With three or more the link
					// stays visible.
					if (response.data.postlist.size() < 3) {
						FrameLayout addpost = (FrameLayout) LayoutInflater
								.from(this).inflate(R.layout.search_add_post,
										null);
						addpost.setLayoutParams(new AbsListView.LayoutParams(
								LayoutParams.MATCH_PARENT, Utils.dp2px(this,
										45)));
						addpost.setOnClickListener(this);
						View mLine = addpost
								.findViewById(R.id.search_add_post_topline);
						mLine.setVisibility(View.INVISIBLE);
						post_layout.addView(addpost);
						viewhodler.post_all.setVisibility(View.GONE);
					}

				} else {
					// With no posts, the section holds only the "add post" entry.
					post_layout.removeAllViews();
					FrameLayout addpost = (FrameLayout) LayoutInflater.from(
							this).inflate(R.layout.search_add_post, null);
					View mLine = addpost
							.findViewById(R.id.search_add_post_topline);
					mLine.setVisibility(View.INVISIBLE);
					addpost.setLayoutParams(new AbsListView.LayoutParams(
							LayoutParams.MATCH_PARENT, Utils.dp2px(this, 45)));
					addpost.setOnClickListener(this);
					post_layout.addView(addpost);
					viewhodler.post_all.setVisibility(View.GONE);
				}
				if (response.data.questionlist != null
						&& response.data.questionlist.size() > 0) {
					// The question section repeats the post logic. The row tag is the index into
					// mQstlist, and the "ask" entry and hidden link apply below three results.
					mQstlist = response.data.questionlist;
					viewhodler.question_all.setVisibility(View.VISIBLE);
					viewhodler.search_question_layout.removeAllViews();
					for (int i = 0; i < response.data.questionlist.size(); i++) {
						final Question data = response.data.questionlist.get(i);
						LinearLayout qsItem_laytout = (LinearLayout) LayoutInflater
								.from(this).inflate(
										R.layout.search_item_question, null);
						TextView question = (TextView) qsItem_laytout
								.findViewById(R.id.question_content);
						TextView timeText = (TextView) qsItem_laytout
								.findViewById(R.id.update_time);
						TextView anscoutText = (TextView) qsItem_laytout
								.findViewById(R.id.answer_count);
						View line = qsItem_laytout
								.findViewById(R.id.half_divider);
						// Questions have no post object, so only the content string is passed for
						// highlighting.
						question.setText(setContent(null, data.content));
						timeText.setText(Utils.TimeSinceNow(this,
								data.create_time));
						anscoutText.setText("" + data.reply_num);
						if (i == response.data.questionlist.size() - 1) {
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, 1);
							lp.setMargins(0, 0, 0, 0);
							line.setLayoutParams(lp);
						}
						qsItem_laytout.setTag(i);
						qsItem_laytout.setOnClickListener(this);
						viewhodler.search_question_layout.addView(qsItem_laytout);
					}
					// The container is tagged with the number of question rows shown.
					viewhodler.search_question_layout
							.setTag(response.data.questionlist.size());

					if (response.data.questionlist.size() < 3) {
						FrameLayout addqs = (FrameLayout) LayoutInflater.from(
								this).inflate(R.layout.search_add_question,
								null);
						addqs.setLayoutParams(new AbsListView.LayoutParams(
								LayoutParams.MATCH_PARENT, Utils.dp2px(this,
										45)));
						addqs.setOnClickListener(this);
						View mAddQusLine = addqs
								.findViewById(R.id.search_add_question_topline);
						mAddQusLine.setVisibility(View.INVISIBLE);
						viewhodler.search_question_layout.addView(addqs);
						viewhodler.question_all.setVisibility(View.GONE);
					}

				} else {
					viewhodler.search_question_layout.removeAllViews();
					FrameLayout addqs = (FrameLayout) LayoutInflater.from(this)
							.inflate(R.layout.search_add_question, null);
					View mAddQusLine = addqs
							.findViewById(R.id.search_add_question_topline);
					mAddQusLine.setVisibility(View.INVISIBLE);
					addqs.setLayoutParams(new AbsListView.LayoutParams(
							LayoutParams.MATCH_PARENT, Utils.dp2px(this, 45)));
					addqs.setOnClickListener(this);
					viewhodler.search_question_layout.addView(addqs);
					viewhodler.question_all.setVisibility(View.GONE);
				}

			} else {
				// A reply without data hides both "all" links and shows a "no data" toast, leaving
				// the existing rows in place.
				viewhodler.question_all.setVisibility(View.GONE);
				viewhodler.post_all.setVisibility(View.GONE);
				Utils.showToast(this, "没有数据");

			}

		}
	}

	/**
	 * Records the keyword in history, then reruns the search with it. Null or empty input returns
	 * at once, so nothing is saved or requested.
	 */
	private void performSearch(String keyWord) {
		if (null == keyWord || null == keyWord || keyWord.isEmpty()) {
			return;
		}

		boolean isHas = false;
		// With no saved history, a new list is created holding only this keyword.
		if (null == mHistoryData) {
			mHistoryData = new SearchHistoryData();
			if (null == mHistoryData.historyData) {
				mHistoryData.historyData = new ArrayList<String>();
				// 放到最前面
				mHistoryData.historyData.add(0, keyWord);
			}
		} else {

			// The scan marks a keyword already in history, so it is not added a second time, and
			// its position does not change.
			for (int i = 0; i < mHistoryData.historyData.size(); i++) {
				if (keyWord.equals(mHistoryData.historyData.get(i))) {
					isHas = true;
				}
			}

			if (isHas == false) {
				// 没有就放到最前面
				mHistoryData.historyData.add(0, keyWord);
			}

			// The list is trimmed once it passes four entries. For example, [a,b,c,d] plus new
			// keyword e gives [e,a,b,c,d], and removing index 3 leaves [e,a,b,d].
			if (mHistoryData.historyData.size() > 4) {
				mHistoryData.historyData.remove(3);
			}

		}
		// History is saved as Gson JSON before the request, so it is kept even if the request
		// fails.
		Config.saveSearchHistory(this, mGson.toJson(mHistoryData));
		mTag = keyWord;
		// A typed search is not tied to the hot tag, so the tag id is cleared before request()
		// builds its parameters.
		mTagID = -1;
		request();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(viewhodler.mSearchEditText.getWindowToken(), 0);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Network or parse failures only show a toast, and the current rows stay on screen.
		Utils.showToast(this, "没有相关内容");
	}

	@Override
	public void onClick(View v) {
		// One Intent is shared by the navigating cases, and each case sets its own target class
		// and extras.
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_search:
			MobclickAgent.onEvent(SearchAllActivity.this, "event_search_submit");
			performSearch(viewhodler.mSearchEditText.getText().toString());
			break;
		case R.id.btn_back:
			finish();
			break;
		case R.id.search_add_post:
			startActivity(intent.setClass(this, EditPostActivity.class));
			overridePendingTransition(R.anim.push_bottom_in, R.anim.animation_no);
			break;
		case R.id.search_add_question:// 提问
			startActivity(intent.setClass(this, AskActivity.class));
			overridePendingTransition(R.anim.push_bottom_in, R.anim.animation_no);
			break;
		case R.id.seaerch_item_post:
			// The tag is the row index set in onResponse, which holds as long as mPostist still
			// matches the rows shown.
			int i = (Integer) v.getTag();
			intent.putExtra("post_id", mPostist.get(i).pid);
			intent.setClass(this, PostDetailActivity.class);
			startActivity(intent);
			break;
		case R.id.seaerch_item_question:
			int k = (Integer) v.getTag();
			intent.setClass(this, QuestionDetailsActivity.class);
			intent.putExtra("question_id", mQstlist.get(k).qid);
			// Question details open through IntentUtils, while the other screens use startActivity
			// directly.
			IntentUtils.getInstance().startActivity(this, intent);
			break;
		case R.id.post_all:
			intent.setClass(this, SearchPostActivity.class);
			// The full list screens get the current keyword, which is the last one searched rather
			// than unsubmitted text in the box.
			intent.putExtra("search_tag", mTag);
			startActivity(intent);
			break;
		case R.id.question_all:
			intent.setClass(this, SearchQstActivity.class);
			intent.putExtra("search_tag", mTag);
			startActivity(intent);
			break;
		case R.id.iv_delete:// 清空
			// Clearing the text starts no search and leaves the results on screen.
			viewhodler.mSearchEditText.setText("");
			break;
		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page tracking runs only for class names that Analytics maps to a name, and onPause ends
		// the same page.
		String analyticName = Analytics.getAnalyticName(getClass()
				.getSimpleName());
		if (!TextUtils.isEmpty(analyticName)) {
			MobclickAgent.onPageStart(analyticName);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		String analyticName = Analytics.getAnalyticName(getClass()
				.getSimpleName());
		if (!TextUtils.isEmpty(analyticName)) {
			MobclickAgent.onPageEnd(analyticName);
		}
	}

	/**
	 * Returns the text with the first match of mTag colored in the main color, or null when the
	 * text is null.
	 */
	private SpannableString setContent(Post postdata, String st) {
		SpannableString spanStr = null;
		if (st == null) {
			return spanStr;
		}
		spanStr = new SpannableString(st);

		ForegroundColorSpan blueSpan = new ForegroundColorSpan(getResources()
				.getColor(R.color.main_color));

		// Only the first occurrence is colored, and a text without the keyword is returned
		// uncolored.
		int chageTextColor = st.indexOf(mTag);

		if (chageTextColor != -1) {
			// For example, text "cold and flu" with mTag "flu" gives index 9, so characters 9 to
			// 12 are colored.
			spanStr.setSpan(blueSpan, chageTextColor,
					chageTextColor + mTag.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		return spanStr;

	}

	/**
	 * Holds the header and section views found once in onCreate, so the click and response
	 * handlers can reach them.
	 */
	public class ViewHolder {
		private ImageView mBackBtn;
		private ImageView mSearchBtn;
		private EditText mSearchEditText;
		private View searchTopView;
		private ImageView mDeleteImage;
		private LinearLayout search_question_layout;
		private TextView post_all;
		private TextView question_all;

	}

}
