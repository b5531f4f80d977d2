/*
 * Shows a paged list of either the questions a user asked or the questions they answered, picked
 * by the "list_type" extra. onCreate reads the user id, name and list type, binds one of two
 * adapters with a hidden loading footer, and calls request(). request() posts offset, limit and
 * uid to one of two endpoints, and the matching parse method appends the page to its backing list.
 * When scrolling stops on the footer, onScrollStateChanged moves mOffset on by PAGE_SIZE and
 * requests again. mIsDataLoading stops a second request from starting while one is pending, and
 * onErrorResponse moves the offset back.
 */
package com.taltatia.ddoctor.member;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.AnswerQuestion;
import com.taltatia.ddoctor.model.HistoryQuestion;
import com.taltatia.ddoctor.question.QuestionDetailActivity;
import com.taltatia.ddoctor.question.adapter.QuestionAnswer;
import com.taltatia.ddoctor.question.adapter.QuestionHistoryAdapter;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionListActivity extends BaseActivity implements Response.ErrorListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
    /**
     * Compared against the "list_type" extra; any value other than LIST_TYPE_QUESTION, including a
     * missing extra read as 0, selects the answer list.
     */
    public static final int LIST_TYPE_QUESTION = 0x91;
    public static final int LIST_TYPE_ANSWER = 0x92;

    private static final int PAGE_SIZE = 20;

    private int mUserId;
    private int mListType;

    /**
     * Offset of the page last requested; it is raised before each later request and lowered again
     * on error.
     */
    private int mOffset;
    /**
     * Adapter position of the last visible row, written by onScroll and read by
     * onScrollStateChanged.
     */
    private int mLastItemIndex;
    /**
     * True from request() until its response or error is handled, so idle scrolls during a load
     * start no new page.
     */
    private boolean mIsDataLoading;
    private TextView mFootView;

    private ArrayList<HistoryQuestion.Question> mQuestionList = new ArrayList<>();
    private QuestionHistoryAdapter mQuestionListAdapter;

    private ArrayList<AnswerQuestion.Question> mAnswerList = new ArrayList<>();
    private QuestionAnswer mAnswerListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_question_list);

        // The launching intent must carry extras; getInt returns 0 for an absent "uid" or
        // "list_type".
        Bundle b = getIntent().getExtras();
        mUserId = b.getInt("uid");
        String name = b.getString("name");
        mListType = b.getInt("list_type");

        int title;
        if (mListType == LIST_TYPE_QUESTION) {
            title = R.string.question_history_title;
        } else {
            title = R.string.user_answers;
        }
        // The title resource is a format string that takes the user's name as its argument.
        setTitle(getString(title, name));

        mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999, 12f);
        mFootView.setBackgroundColor(Color.WHITE);
        mFootView.setGravity(Gravity.CENTER);
        // A 36dp footer row that shows loading or end-of-list text; it stays hidden during the
        // first page load.
        mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp2px(36)));
        mFootView.setVisibility(View.GONE);

        ListView listView = (ListView) findViewById(R.id.list_view);
        if (mListType == LIST_TYPE_QUESTION) {
            mQuestionListAdapter = new QuestionHistoryAdapter(this, mQuestionList);
            listView.setAdapter(mQuestionListAdapter);
        } else {
            mAnswerListAdapter = new QuestionAnswer(this, mAnswerList);
            listView.setAdapter(mAnswerListAdapter);
        }

        // Not selectable, so tapping the footer calls no onItemClick; it sits after the last data
        // row, at position count.
        listView.addFooterView(mFootView, null, false);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);

        // The full-screen loading view covers the first load and is hidden in the parse methods.
        showLoadingView();

        request();
    }

    private void request() {
        mIsDataLoading = true;
        // The first page (offset 0) relies on the loading view, so the footer appears only for
        // later pages.
        if (mOffset > 0) {
            mFootView.setVisibility(View.VISIBLE);
        }

        Map<String, String> params = new HashMap<>();
        params.put("offset", String.valueOf(mOffset));
        params.put("limit", String.valueOf(PAGE_SIZE));
        params.put("uid", String.valueOf(mUserId));

        if (mListType == LIST_TYPE_QUESTION) {
            NetworkRequest.post("http://api.petclinic.example/user/v2/question", params, HistoryQuestion.class,
                    new Response.Listener<HistoryQuestion>() {
                        @Override
                        public void onResponse(HistoryQuestion response) {
                            parseQuestionList(response);
                        }
                    }, this);
        } else {
            NetworkRequest.post("http://api.petclinic.example/user/v2/answer", params, AnswerQuestion.class,
                    new Response.Listener<AnswerQuestion>() {
                        @Override
                        public void onResponse(AnswerQuestion response) {
                            parseAnswerList(response);
                        }
                    }, this);
        }
    }

    private void parseQuestionList(HistoryQuestion response) {
        if (response != null && response.data != null) {
            List<HistoryQuestion.Question> data = response.data.questions;
            // A non-empty page is appended. An empty page after earlier rows turns the footer into
            // end-of-list text. An empty first page hides the footer.
            if (data != null && data.size() > 0) {
                mQuestionList.addAll(data);
                mQuestionListAdapter.notifyDataSetChanged();
            } else if (mQuestionListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
            } else {
                mFootView.setVisibility(View.GONE);
            }
        } else if (mQuestionListAdapter.getCount() > 0) {
            mFootView.setText(R.string.no_more_content);
        }

        hideLoadingView();
        mIsDataLoading = false;
    }

    /**
     * Mirrors parseQuestionList for the answer list and its adapter.
     */
    private void parseAnswerList(AnswerQuestion response) {
        if (response != null && response.data != null) {
            List<AnswerQuestion.Question> data = response.data.questions;
            if (data != null && data.size() > 0) {
                mAnswerList.addAll(data);
                mAnswerListAdapter.notifyDataSetChanged();
            } else if (mAnswerListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
            } else {
                mFootView.setVisibility(View.GONE);
            }
        } else if (mAnswerListAdapter.getCount() > 0) {
            mFootView.setText(R.string.no_more_content);
        }

        hideLoadingView();
        mIsDataLoading = false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        Intent intent = null;
        // No header views are added, so pos maps straight to an index in the backing list.
        if (mListType == LIST_TYPE_QUESTION) {
            HistoryQuestion.Question q = (HistoryQuestion.Question) mQuestionListAdapter.getItem(pos);
            intent = QuestionDetailActivity.createIntent(this, (int) q.qid);
        } else {
            AnswerQuestion.Question q = mAnswerList.get(pos);
            intent = QuestionDetailActivity.createIntent(this, q.qid);
        }
        startActivity(intent);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        setError();
        mFootView.setVisibility(View.GONE);
        // Undoes the PAGE_SIZE step taken before this request, so the next scroll asks for the
        // same page again. For example, a failure at offset 40 goes back to 20, and a failed first
        // load stays at 0.
        if (mOffset >= PAGE_SIZE) {
            mOffset -= PAGE_SIZE;
        }
        mIsDataLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int count;
        if (mListType == LIST_TYPE_QUESTION) {
            count = mQuestionListAdapter.getCount();
        } else {
            count = mAnswerListAdapter.getCount();
        }
        // the footer sits at index == count, so reaching it means the end of the list
        if (scrollState == SCROLL_STATE_IDLE && mLastItemIndex == count) {
            if (!mIsDataLoading) {
                mOffset += PAGE_SIZE;
                request();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: firstVisibleItem 12 with 9 visible rows gives index 20.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

}
