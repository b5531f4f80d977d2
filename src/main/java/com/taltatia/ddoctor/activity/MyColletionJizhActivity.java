/*
 * Lists the questions a user has collected, ten per page, with pull-to-refresh, load-more on
 * scroll and a tap that opens the question's detail screen. The first request is sent directly
 * from onCreate through initData. mOffset is the shared paging cursor. onRefresh sets it to 0 and
 * the scroll handler advances it before request(). The offline branch of request() and
 * onErrorResponse both step it back one page, so the next scroll asks for it again. onResponse
 * clears the adapter for offset 0 and takes hasMore from the server.
 */
package com.taltatia.ddoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.home.NewQuestionAdapter;
import com.taltatia.ddoctor.home.NewQuestionDoc;
import com.taltatia.ddoctor.model.Question;
import com.taltatia.ddoctor.question.QuestionDetailsActivity;
import com.taltatia.ddoctor.slide.IntentUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;

public class MyColletionJizhActivity extends BaseActivity implements Response.Listener<NewQuestionDoc>, Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
    /**
     * Holds only the most recent page; each response replaces it.
     */
    private List<Question> qsList;
    private NewQuestionAdapter mListAdapter;
    private ListView mListView;
    private ImageView mNoThingView;

    /**
     * Copied from the server's hasMore flag whenever a response carries data.
     */
    private boolean hasMore;
    /**
     * Last visible row index from onScroll. It matches the adapter count when the footer row is on
     * screen.
     */
    private int mLastItemIndex;
    private View footerview;
    private SwipeRefreshLayout mRefreshLayout;
    private int mOffset;
    protected static final int mLimit = 10;

    /**
     * Id whose collection is requested: -1 if the extra is missing, replaced by the signed-in
     * user's id for 203.
     */
    private long mSeeuid;
    private int mFrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout_10dp);
        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        // Shown before any request; request() hides it again.
        showLoadingView();
        Intent intent = getIntent();
        if (null != intent){
            mSeeuid = intent.getLongExtra("seeuid",-1);
            mFrom = intent.getIntExtra("from",-1);
        }
        // 203: opened for the current user's own collection
        if (mFrom == 203){
            mSeeuid = Config.getUserId(this);
            titleView.setTitle("我收藏的急诊");
        }else {
            titleView.setTitle("Ta收藏的急诊");
        }

        mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_fresh_layout);
        mNoThingView = (ImageView)findViewById(R.id.panel_kongyemian);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorScheme(R.color.color1,R.color.color2,R.color.color3,R.color.color4);
        footerview = View.inflate(this, R.layout.item_footer_view, null);
        TextView txtData = (TextView)footerview.findViewById(R.id.txtData);
        txtData.setText("正在加载...");
        footerview.setVisibility(View.INVISIBLE);
        mListView = (ListView)findViewById(R.id.list_view);
        // Added as not selectable, so taps reach onItemClick only for question rows, and the
        // footer occupies position count.
        mListView.addFooterView(footerview, null, false);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
        initData();
    }

    protected void initData() {
        mListAdapter = new NewQuestionAdapter(this);
        mListView.setAdapter(mListAdapter);
        request();
    }
    /**
     * When offline it shows the disconnected image and takes back the offset step already made.
     * For example, a scroll that moved 10 to 20 falls back to 10.
     */
    private void request() {
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
        if (Utils.isNetworkConnected(this)) {
            mNoThingView.setVisibility(View.GONE);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", ""+mSeeuid);
            params.put("offset", String.valueOf(mOffset));
            params.put("limit", String.valueOf(mLimit));
            NetworkRequest.post("http://api.petcare.example/question/v2/collectionlist", params, NewQuestionDoc.class, this, this);
        } else {
            mNoThingView.setImageResource(R.drawable.loading_duanwang);
            mNoThingView.setVisibility(View.VISIBLE);
            if (mOffset > 0) {
                mOffset -= mLimit;
            }
        }
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        mOffset = 0;
        request();
    }

    @Override
    public void onResponse(NewQuestionDoc response) {
        if (null != response){
            if (null != response.data){
                qsList = response.data.questions;
                // For the first page, previous rows are cleared and the empty view is shown when
                // nothing came back.
                if (mOffset == 0){
                    mListAdapter.clear();
                    if (qsList == null || qsList.size() == 0) {
                        mNoThingView.setVisibility(View.VISIBLE);
                    }
                }
                if (null != qsList && qsList.size() > 0){
                    mListAdapter.addData(qsList);
                }
                hasMore = response.data.hasMore;
            }
        }
        mRefreshLayout.setRefreshing(false);
        footerview.setVisibility(View.INVISIBLE);
        hideLoadingView();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Reverts the page that failed, e.g. 20 to 10; an offset of 0 is left alone.
        if (mOffset > 0) {
            mOffset -= mLimit;
        }
        mRefreshLayout.setRefreshing(false);
        footerview.setVisibility(View.INVISIBLE);
        hideLoadingView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The question id is passed as "question_id", and the launch goes through IntentUtils
        // rather than startActivity.
        Question question = mListAdapter.getItem(position);
        Intent intent = new Intent(this, QuestionDetailsActivity.class);
        intent.putExtra("question_id", question.qid);
        IntentUtils.getInstance().startActivity(this, intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first visible row 3 with 8 rows on screen gives 10.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when scrolling stops with the footer as the last visible row, e.g. index 10
        // against 10 questions. Without more data it only shows a toast.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
                && mLastItemIndex == mListAdapter.getCount()) {
            if (hasMore) {
                footerview.setVisibility(View.VISIBLE);
                // Advanced unconditionally; request() undoes it when there is no connection.
                mOffset += mLimit;
                request();
            } else {
                Utils.showToast(this, R.string.no_more_content);
            }
        }
    }
}
