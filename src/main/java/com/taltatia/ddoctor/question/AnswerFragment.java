/*
 * Shows a paged, pull-to-refresh list of answered questions fetched by POST through
 * NetworkRequest, with loading and error overlays. The fragment is its own Volley listener:
 * loadData sends the current offset and LIMIT, onResponse replaces or appends rows, and
 * onErrorResponse rolls the offset back. Scrolling to the end advances offset by LIMIT and shows a
 * footer, while a swipe resets offset to zero. The isLoading and hasMore flags decide when another
 * page may be requested, and mQuestion is the list the adapter reads. Tapping a row opens
 * QuestionDetailsActivity with that question's qid.
 */
package com.taltatia.ddoctor.question;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.AnswerQuestion;
import com.taltatia.ddoctor.model.AnswerQuestion.Question;
import com.taltatia.ddoctor.question.adapter.QuestionAnswer;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

public class AnswerFragment extends Fragment implements Response.ErrorListener, Response.Listener<AnswerQuestion>,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener {

    /**
     * Copied from each successful response; once false, scrolling to the end stops requesting
     * pages.
     */
    private boolean hasMore = true;

    /**
     * Offset of the page being requested; it is advanced before the request and reduced by LIMIT
     * on failure, so the next scroll asks for the same page again.
     */
    private int offset;
    private TextView mFootView;
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * The adapter is built on this list, so changes to it must be followed by
     * notifyDataSetChanged.
     */
    private ArrayList<Question> mQuestion = new ArrayList<Question>();
    /**
     * One past the last visible position, written by onScroll and compared with the adapter count.
     */
    private int mLastItemIndex;
    private boolean isLoading;
    private ListView mListView;
    private FrameLayout mRoot;
    private static final int LIMIT = 20;
    private FrameLayout mErrorView;
    private View mLoadingView;
    private TextView mErrorText;

    private QuestionAnswer mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept across view recreation; on later calls it is detached from its
        // old parent, because a view with a parent cannot be added to a new one.
        if (mRoot == null) {
            mRoot = (FrameLayout) inflater.inflate(R.layout.fragment_quesiton_answer, container, false);
            mListView = (ListView) mRoot.findViewById(R.id.question_answer_me_list);
            mSwipeLayout = (SwipeRefreshLayout) mRoot
                    .findViewById(R.id.swipe_fresh_layout);
            mSwipeLayout.setColorScheme(R.color.color1, R.color.color2,
                    R.color.color3, R.color.color4);
            mSwipeLayout.setOnRefreshListener(this);
            mListView.setOnItemClickListener(this);
        } else {
            ViewGroup root = (ViewGroup) mRoot.getParent();
            if (root != null) {
                root.removeView(mRoot);
            }
        }
        // initView runs on every call, but the footer and adapter are created only while mAdapter
        // is null, so the footer is never added twice.
        initView();
        return mRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads only on first creation; a fragment that already holds rows keeps showing them.
        if (mQuestion.isEmpty()) {
            showLoading();
            loadData();
        }
    }

    private void initView() {
        mLoadingView = mRoot.findViewById(R.id.loading_container);
        mErrorView = (FrameLayout) mRoot.findViewById(R.id.error_container);
        mErrorText = (TextView) mErrorView.findViewById(R.id.error_tip);
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                loadData();
            }
        });
        if (mAdapter == null) {
            mFootView = Utils.generateTextView(getActivity(), R.string.loading,
                    0xFF999999, 12.0F);
            mFootView.setBackgroundColor(0xffffffff);
            mFootView.setGravity(Gravity.CENTER);
            mFootView.setLayoutParams(new ListView.LayoutParams(
                    ListView.LayoutParams.MATCH_PARENT, dp2px(36)));
            mFootView.setVisibility(View.GONE);
            mAdapter = new QuestionAnswer(getActivity(), mQuestion);
            mListView.setOnScrollListener(this);
            // The footer is added as non-selectable and before setAdapter, an order older ListView
            // versions require.
            mListView.addFooterView(mFootView, null, false);
            mListView.setAdapter(mAdapter);
        }
    }

    private void loadData() {
        HashMap<String, String> params = buildRequest();
        String url = "https://api.example/user/v1/answer";
        NetworkRequest.post(url, params, AnswerQuestion.class, this, this);
    }

    private HashMap<String, String> buildRequest() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(getActivity()));
        params.put("uid", "0");
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(LIMIT));
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // An offset of zero means a first load or refresh, so the error view is shown; otherwise
        // the page is rolled back, e.g. 40 becomes 20.
        if (offset == 0) {
            showError();
        } else {
            offset -= LIMIT;
        }
        // Loading state is reset on every failure so a later scroll or swipe can try again.
        hideFootView();
        mSwipeLayout.setRefreshing(false);
        isLoading = false;
    }

    @Override
    public void onResponse(AnswerQuestion response) {
        if (response.errNo == 0 && response.data != null) {
            hasMore = response.hasMore;
            showMain();
            // A zero offset replaces the list, so a refresh discards the old rows.
            if (offset == 0) {
                mQuestion.clear();
            }
            mQuestion.addAll(response.data.questions);
            mAdapter.notifyDataSetChanged();
        } else {
            if (offset == 0) {
                showError();
            } else {
                offset -= LIMIT;
            }
        }
        hideFootView();
        mSwipeLayout.setRefreshing(false);
        isLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Fires when the visible range ends at the adapter's count, e.g. 20 rows with
            // positions 12 to 19 visible gives 12 + 8 = 20.
            if (mLastItemIndex == mAdapter.getCount() && hasMore
                    && !isLoading) {
                isLoading = true;
                offset += LIMIT;
                loadData();
                if (offset > 0) {
                    showFooter();
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mLastItemIndex = firstVisibleItem + visibleItemCount;
    }

    private void showFooter() {
        mFootView.setVisibility(View.VISIBLE);
    }

    private void hideFootView() {
        if (mFootView.getVisibility() == View.VISIBLE) {
            mFootView.setVisibility(View.GONE);
        }
    }

    private void showLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
        mErrorView.setVisibility(View.GONE);
    }

    private void showError() {
        mLoadingView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        // The message depends on connectivity, separating offline from a server failure.
        if (!Utils.isNetworkConnected(getActivity())) {
            mErrorText.setText(R.string.network_invalid);
        } else {
            mErrorText.setText(R.string.server_load_failed);
        }
    }

    private void showMain() {
        if (mLoadingView.getVisibility() != View.GONE) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mErrorView.getVisibility() != View.GONE) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    private int dp2px(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 36 dp at density 1.5 gives 54.5, stored as 54.
        return (int) (dp * scale + 0.5f);
    }

    @Override
    public void onRefresh() {
        mSwipeLayout.setRefreshing(true);
        // Resetting offset makes onResponse clear the list and makes a failure show the error
        // view.
        offset = 0;
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight to mQuestion because the list has no header and its footer cannot
        // be clicked.
        Question item = mQuestion.get(position);
        Intent intent = new Intent(getActivity(), QuestionDetailsActivity.class);
        intent.putExtra("question_id", item.qid);
        startActivity(intent);
    }

}
