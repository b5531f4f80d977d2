/*
 * Search entry screen that loads hot tags into a flow layout, lists past search terms stored
 * through Config, and opens SearchAllActivity for a chosen term. A term can come from the
 * keyboard's search action, the search button, a hot tag or a history row. Each of these paths
 * goes through performSearch, which records the term in mHistoryData, saves the record as JSON and
 * launches the results screen. When that screen returns, onActivityResult reloads the history from
 * storage and rebuilds its rows. onResume and onPause report the page to the analytics SDK.
 */
package com.taltatia.ddoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltatia.ddoctor.Analytics;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.SearchHistoryData;
import com.taltatia.ddoctor.model.SearchHotTagBean;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.widget.FlowLayoutText;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends FragmentActivity implements
		Response.ErrorListener, Response.Listener<SearchHotTagBean>,
		View.OnClickListener {
	private EditText mSearchEditText;
	private ImageView mDeleteImage;
	private FlowLayoutText mFlowLayoutText;
	private LinearLayout mHotLayout;
	private LinearLayout mHistoryLayout;
	private TextView mHotText;
	private ImageView mHotImageView;
	/**
	 * Hot tags from the last successful response. Click handlers index into this list by the
	 * position stored on each text view.
	 */
	private List<SearchHotTagBean.HotTag> data;
	private View searchTopView;
	/**
	 * History as last read by setHistory, then changed in place by performSearch and the clear
	 * button.
	 */
	private SearchHistoryData mHistoryData;
	private Gson mGson;
	private TextView mClearText;
    private ImageView mSearchBtn;
    private ImageView mBackBtn;
    /**
     * Stays -1 until a hot tag is tapped, then holds that tag's tid, which is sent to the results
     * screen as search_hot_tagID.
     */
    private long mTagID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_icon_search);

		mGson = new Gson();
		searchTopView = findViewById(R.id.search_top_view);
		mSearchEditText = (EditText) searchTopView.findViewById(R.id.et_search);
		mDeleteImage = (ImageView) findViewById(R.id.iv_delete);

		mBackBtn = (ImageView) findViewById(R.id.btn_back);
        mSearchBtn = (ImageView) findViewById(R.id.btn_search);
		mHotLayout = (LinearLayout) findViewById(R.id.search_hot);
		mHistoryLayout = (LinearLayout) findViewById(R.id.search_history);
		mFlowLayoutText = (FlowLayoutText) findViewById(R.id.flow_layout);
		mClearText = (TextView) findViewById(R.id.history_clear);
		mClearText.setOnClickListener(this);
		mDeleteImage.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mSearchBtn.setOnClickListener(this);
		mSearchEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							mInputMethodManager.hideSoftInputFromWindow(
									getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
							performSearch(mSearchEditText.getText().toString());
							// Returning true consumes the search action. Any other action returns
							// false so the default handling runs.
							return true;
						}
						return false;
					}
				});
		setHistory();

		request();
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Pages without an analytics name are not reported, and onPause uses the same lookup so
        // page start and end stay paired.
        String name = Analytics.getAnalyticName(this.getClass().getSimpleName());
        if (!TextUtils.isEmpty(name)) {
            MobclickAgent.onPageStart(name);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        String name = Analytics.getAnalyticName(this.getClass().getSimpleName());
        if (!TextUtils.isEmpty(name)) {
            MobclickAgent.onPageEnd(name);
        }
    }

	private void request() {
		// No parameters are sent. The parsed SearchHotTagBean arrives in onResponse and failures
		// arrive in onErrorResponse.
		NetworkRequest.post("http://api.example/post/v1/searchtags", null,
				SearchHotTagBean.class, this, this);
	}

	@Override
	public void onResponse(SearchHotTagBean response) {
		// A nonzero errNo or null data leaves the hot section as it is.
		if (response.errNo == 0 && response.data != null) {

			if (response.data.tags != null && response.data.tags.size() > 0) {
				data = response.data.tags;
				for (int i = 0; i < data.size(); i++) {
					FrameLayout mHotView = (FrameLayout) LayoutInflater.from(
							this).inflate(R.layout.hot_layout, null);
					mHotText = (TextView) mHotView.findViewById(R.id.hot_text);
					mHotText.setText((data.get(i)).tag_name);

					mHotImageView = (ImageView) mHotView
							.findViewById(R.id.hot_view);
					// The loop index is stored on the text view so the click handler can find its
					// entry in data.
					mHotText.setTag(i);
					// tag_type 1 shows the extra image on the tag and every other type hides it;
					// both kinds are added to the flow layout the same way.
					if (data.get(i).tag_type == 1) {
						mFlowLayoutText.addView(mHotView);
						mHotImageView.setVisibility(View.VISIBLE);
					} else {
						mFlowLayoutText.addView(mHotView);
						mHotImageView.setVisibility(View.GONE);
					}
					mHotText.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							int index = (Integer) v.getTag();
							String tag = data.get(index).tag_name;
                            mTagID = data.get(index).tid;
							performSearch(tag);
							mSearchEditText.setText(tag);
							mSearchEditText.setSelection(tag.length());
						}
					});
				}
			} else {
				// An empty or missing tag list hides the whole hot section, as a network error
				// does.
				mHotLayout.setVisibility(View.GONE);
			}

		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		mHotLayout.setVisibility(View.GONE);
	}

	private void performSearch(String KeyWord) {
		if ((KeyWord != null) && (KeyWord != null) && !KeyWord.isEmpty()) {
			boolean isHas = false;
			// With no history loaded, a new record is created and the term is added if its list
			// starts out null.
			if (mHistoryData == null) {
				mHistoryData = new SearchHistoryData();
				if (mHistoryData.historyData == null) {
					mHistoryData.historyData = new ArrayList<String>();
					mHistoryData.historyData.add(0, KeyWord);
				}
			} else {
				// A term already in the list is neither added again nor moved, so repeating a
				// search keeps the order.
				for (int i = 0; i < mHistoryData.historyData.size(); i++) {
					if (KeyWord.equals(mHistoryData.historyData.get(i))) {
						isHas = true;
					}
				}
				// New terms go to the front, so the newest shows first when the rows are rebuilt.
				if (!isHas)
					mHistoryData.historyData.add(0, KeyWord);

				if (mHistoryData.historyData.size() > 4) {
					mHistoryData.historyData.remove(3);
				}
			}
			// The whole record is saved as JSON on every search, even when the term was already
			// present.
			Config.saveSearchHistory(this, mGson.toJson(mHistoryData));
			Intent intent = new Intent(this, SearchAllActivity.class);
            intent.putExtra("search_hot_tagID", mTagID);
			intent.putExtra("search_tag", KeyWord);
			// onActivityResult runs when this screen returns, whatever the result, and rebuilds
			// the history list.
			startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setHistory();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        case R.id.btn_search:
            MobclickAgent.onEvent(this, "event_search_submit");
            performSearch(mSearchEditText.getText().toString());
            break;

        case R.id.btn_back:
			finish();
			break;

		case R.id.history_clear:
			// Clearing saves an empty string, empties the in-memory list and removes the rows,
			// while the hot tags stay.
			Config.saveSearchHistory(SearchActivity.this, "");
			if (mHistoryData != null) {
				mHistoryData.historyData.clear();
			}
			mHistoryLayout.removeAllViews();
			break;

		case R.id.iv_delete:
			mSearchEditText.setText("");
			break;
		default:
			break;
		}
	}

	private void setHistory() {
		// Reloads from storage each time and replaces any in-memory record. When no history is
		// stored, the rows are left as they are.
		mHistoryData = Config.getSearchHistory(this);
		if (mHistoryData != null && mHistoryData.historyData != null) {
			// Old rows are removed first so the rebuild does not duplicate them.
			mHistoryLayout.removeAllViews();
			for (int i = 0; i < mHistoryData.historyData.size(); i++) {
				TextView tv = new TextView(this);
				LinearLayout.LayoutParams tvLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(this, 45.0F));

				View lineView = new View(this);
				lineView.setBackgroundColor(getResources().getColor(
						R.color.divider_color));
				LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 1);

				tv.setTag(i);
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The index is looked up at click time in mHistoryData, which the latest
						// setHistory call loaded.
						int index = (Integer) v.getTag();
						String hisdata = mHistoryData.historyData.get(index);
						performSearch(hisdata);
						mSearchEditText.setText(hisdata);
						mSearchEditText.setSelection(hisdata.length());
					}
				});

				tv.setText(mHistoryData.historyData.get(i));
				tv.setTextSize(15);
				tv.setTextColor(getResources().getColor(R.color.text_color));
				tv.setGravity(Gravity.CENTER_VERTICAL);
				tv.setPadding(Utils.dp2px(10.0F), 0, Utils.dp2px(10.0F), 0);
				mHistoryLayout.addView(tv, tvLayoutParams);
				mHistoryLayout.addView(lineView, lineLayoutParams);
			}
		}
	}
}
