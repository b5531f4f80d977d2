/*
 * Searches questions by keyword and shows the results in a paged list, with a fixed header row
 * above the results and an "add question" row below them. The search starts from a tag passed in
 * the launching intent. Later searches come from the keyboard's search key or the search button.
 * Both go through performSearch, which records the keyword in the saved search history, resets
 * paging and calls request. Each request posts the current tag with mOffset and PAGE_SIZE, and
 * onResponse appends the returned rows to the adapter. Scrolling to the end advances mOffset by
 * one page while mHasMore allows it.
 */
package com.taltatia.ddoctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.adapter.SearchQstListAdapter;
import com.taltatia.ddoctor.ask.AskActivity;
import com.taltatia.ddoctor.model.SearchAllBean;
import com.taltatia.ddoctor.model.SearchHistoryData;
import com.taltatia.ddoctor.question.QuestionDetailsActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchQstActivity extends FragmentActivity implements Response.Listener<SearchAllBean>, SwipeRefreshLayout.OnRefreshListener,
Response.ErrorListener, AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Holds the result list. The list has one header row at position 0 and one footer row after
     * the last adapter item, so adapter index = list position - 1.
     */
    private ListView mlistView = null;
    private SearchQstListAdapter mListAdapter = null;
    private ImageView mDeleteImage = null;
    private EditText mSearchEditText = null;
    private View mSearchTopView = null;
    private ImageView mBackBtn = null;
    private ImageView mSearchBtn = null;
    /**
     * Keyword sent as the "info" parameter of every request. The adapter also gets it, for the
     * rows it draws.
     */
    private String mTag = null;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Loading-indicator row. It is shown when a next page is triggered and hidden on a network
     * error.
     */
    private RelativeLayout footerview;
    private TextView footerviewTxt;
    /**
     * Adapter-relative index of the last visible row. onScroll computes it and
     * onScrollStateChanged compares it with the adapter count to detect the end of the list.
     */
    private int mLastItemIndex;
    /**
     * Saved search history, updated and persisted as JSON on each search.
     */
    private SearchHistoryData mHistoryData;
    private Gson mGson;
    private View mHeaderView;
    protected LayoutInflater mInflater;
    private View mFooterView;
    /**
     * Top divider of the "add question" footer. It is hidden after any successful response.
     */
    private View line;
    private static final int PAGE_SIZE = 10;
    /**
     * Set from the server's hasmore flag in each successful response. Once it is false, reaching
     * the end shows a toast instead of requesting.
     */
    private boolean mHasMore = true;
    /**
     * Paging start sent with each request. It is reset to 0 on a new search or refresh and grows
     * by PAGE_SIZE per end-of-list trigger.
     */
    private int mOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_list_layout);

        mSearchTopView = findViewById(R.id.search_top_view);
        mSearchEditText = (EditText) mSearchTopView.findViewById(R.id.et_search);
        mSearchEditText.setHint("搜索问题、、                ");
        mDeleteImage = (ImageView) findViewById(R.id.iv_delete);
        mBackBtn = (ImageView) findViewById(R.id.btn_back);
        mSearchBtn = (ImageView) findViewById(R.id.btn_search);

        mDeleteImage.setOnClickListener(this);
        mBackBtn.setOnClickListener(this);
        mSearchBtn.setOnClickListener(this);

        mHistoryData = Config.getSearchHistory(SearchQstActivity.this);
        mGson = new Gson();

        Intent intent = getIntent();
        if (intent != null) {
            // The tag may be null if the extra is absent. It is still used as the initial text and
            // query.
            mTag = intent.getStringExtra("search_tag");
        }

        mSearchEditText.setText(mTag);
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Returning true consumes it;
                // any other action is left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager manager =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(SearchQstActivity.this
                            .getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    performSearch(mSearchEditText.getText().toString());
                    return true;
                }

                return false;
            }
        });

        mInflater = LayoutInflater.from(this);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setColorScheme(R.color.main_color, R.color.color2, R.color.color3, R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);

        footerview =
                (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_footer_view, null);
        footerviewTxt = (TextView) footerview.findViewById(R.id.txtData);
        footerviewTxt.setText("正在加载...");
        footerview.setVisibility(View.INVISIBLE);

        mHeaderView = mInflater.inflate(R.layout.search_question_title, null);
        // The "all questions" element of the header is hidden, leaving the rest of the title row
        // visible.
        mHeaderView.findViewById(R.id.question_all).setVisibility(View.GONE);
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        mFooterView = mInflater.inflate(R.layout.search_add_question,
                null);
        mFooterView
                .setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, Utils.dp2px(this, 45)));
        line = mFooterView.findViewById(R.id.search_add_question_topline);
        mlistView = (ListView) findViewById(R.id.list_view);
        // The header and footer are added before setAdapter, which older Android versions require.
        mlistView.addHeaderView(mHeaderView);
        mlistView.addFooterView(mFooterView);

        mlistView = (ListView) findViewById(R.id.list_view);
        mListAdapter = new SearchQstListAdapter(this);
        mlistView.setAdapter(mListAdapter);
        mlistView.setOnItemClickListener(this);
        mlistView.setOnScrollListener(this);

        mListAdapter.setSearchTag(mTag);

        // First page for the intent tag, fetched at offset 0.
        request();
    }


    private void request() {
        HashMap<String, String> params = new HashMap<String, String>();
        // "type" 2 and the user token are sent unchanged on every page. Only offset and limit vary
        // between calls.
        params.put("info", mTag);
        params.put("type", "2");
        params.put("DUID", Config.getUserToken(this));
        params.put("offset", String.valueOf(mOffset));
        params.put("limit", String.valueOf(PAGE_SIZE));
        NetworkRequest.post("http://app.example/post/v1/searchlist", params, SearchAllBean.class, this,
                this);
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        footerview.setVisibility(View.GONE);
        mRefreshLayout.setRefreshing(false);
    }


    @Override
    public void onResponse(SearchAllBean response) {
        // errNo 0 means success. Rows are appended without clearing, because clearing happens
        // before the request in performSearch and onRefresh. A non-zero code shows the server's
        // errstr instead.
        if (response.errNo == 0) {
            if (response.data != null && response.data.questionlist != null) {
                if (response.data.questionlist.size() > 0) {
                    mListAdapter.addData(response.data.questionlist);
                }
                // Updated even when the list is empty, as long as questionlist is present.
                mHasMore = response.data.hasmore;

            }
            line.setVisibility(View.INVISIBLE);
        } else {
            Utils.showToast(SearchQstActivity.this, response.errstr);
        }
        // Stops the pull-to-refresh spinner on both success and error codes.
        mRefreshLayout.setRefreshing(false);

    }

    private void performSearch(String keyWord) {
        // Null or empty keywords do nothing, so the current results stay.
        if (keyWord != null && keyWord != null && !keyWord.isEmpty()) {
            boolean isHas = false;
            // With no saved history, a new history is created whose list holds just this keyword.
            if (mHistoryData == null) {
                mHistoryData = new SearchHistoryData();
                if (mHistoryData.historyData == null) {
                    mHistoryData.historyData = new ArrayList<String>();
                    mHistoryData.historyData.add(0, keyWord);
                }
            } else {
                // Scans the whole list for an exact match. A repeated keyword keeps its old place
                // instead of moving to the front.
                for (int i = 0; i < mHistoryData.historyData.size(); i++) {
                    if (keyWord.equals(mHistoryData.historyData.get(i))) {
                        isHas = true;
                    }
                }
                if (!isHas) {
                    mHistoryData.historyData.add(0, keyWord);
                }
                // Trims after inserting at the front. Example: with 4 entries, a new keyword makes
                // 5, and remove(3) drops the entry now at index 3, leaving 4.
                if (mHistoryData.historyData.size() > 4) {
                    mHistoryData.historyData.remove(3);
                }
            }

            Config.saveSearchHistory(SearchQstActivity.this,
                    mGson.toJson(mHistoryData));
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);

            // The tag, offset and adapter are reset together so the new query starts at page zero.
            // The adapter is cleared after the request is issued; its rows are added later in
            // onResponse.
            mTag = keyWord;
            mOffset = 0;
            request();
            mListAdapter.setSearchTag(keyWord);
            mListAdapter.clear();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                // Analytics event recorded only for the button, not for the keyboard search
                // action.
                MobclickAgent.onEvent(this, "event_search_submit");
                performSearch(mSearchEditText.getText().toString());
                break;

            case R.id.btn_back:
                finish();
                break;

            case R.id.iv_delete:
                // Only clears the text field. The current results and tag stay until a new search
                // runs.
                mSearchEditText.setText("");
                break;

            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        // Empties the list and restarts from offset 0 with the current tag. The new rows are
        // appended by onResponse.
        mListAdapter.clear();
        mOffset = 0;
        request();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header row.
        if (position == 0) {
            return;
        }
        Intent intent = new Intent();
        // The position just past the last item is the "add question" footer, which opens
        // AskActivity. Example: with 10 items, position 11.
        if (position == mListAdapter.getCount() + 1) {
            startActivity(intent.setClass(this, AskActivity.class));
        } else {
            // Other positions are shifted by one for the header to get the adapter item. Its qid
            // is passed to the details screen.
            intent.putExtra("question_id", mListAdapter.getItem(position - 1).qid);
            intent.setClass(this, QuestionDetailsActivity.class);
            startActivity(intent);
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            return;
        }
        // Runs only when scrolling stops with the footer as the last visible row. mOffset advances
        // by one page here even when mHasMore is false and no request is made.
        if (mLastItemIndex == mListAdapter.getCount()) {
            mOffset += PAGE_SIZE;
            footerview.setVisibility(View.VISIBLE);
            if (mHasMore) {
                request();
            } else {
                Utils.showToast(SearchQstActivity.this, R.string.no_more_content);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Converts to an adapter index: the last visible list position minus one for the header.
        // Example: first 3 and 9 visible gives last 11 and index 10, which equals the count of 10
        // items when the footer is on screen.
        int last = firstVisibleItem + visibleItemCount - 1;
        mLastItemIndex = last - 1;
    }

}
