/*
 * Shows a paged list of the user's question history, fetched with the stored user token. The first
 * page loads when the list is empty. Further pages of LIMIT items load when scrolling stops on the
 * footer row, and a swipe refresh reloads from offset 0. Every request posts the shared offset,
 * which the callbacks step back on failure, while hasMore and isLoading decide whether a scroll
 * may start another page. onResponse replaces the rows for offset 0 and appends them otherwise,
 * and tapping a row opens that question's detail screen.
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
import com.taltatia.ddoctor.model.HistoryQuestion;
import com.taltatia.ddoctor.question.adapter.QuestionHistoryMeAdapter;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestionHistoryMeFragment extends Fragment implements Response.ErrorListener, Response.Listener<HistoryQuestion>,
        AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Page size sent as limit; offset moves in steps of this size, so the second page asks for
     * offset 20.
     */
    private static final int LIMIT = 20;

    private ListView mListView;
    private SwipeRefreshLayout mSwipeLayout;
    private FrameLayout mRoot;
    private TextView mFootView;
    private View mLoadingView;
    private FrameLayout mErrorView;
    private TextView mErrorText;
    private QuestionHistoryMeAdapter mAdapter;
    /**
     * Handed to the adapter once and never reassigned, only cleared or appended to in place, with
     * notifyDataSetChanged after each change.
     */
    private ArrayList<HistoryQuestion.Question> mQuestionHistory = new ArrayList<>();
    /**
     * Start index of the page last requested; it is advanced before a scroll request and stepped
     * back when that request fails.
     */
    private int offset;
    /**
     * Taken from each successful response; once false, scrolling never requests another page until
     * a response says otherwise.
     */
    private boolean hasMore = true;
    /**
     * Set only by the scroll path, so a second page cannot be requested while one is pending;
     * cleared by both callbacks.
     */
    private boolean isLoading;
    /**
     * Position of the last visible row, footer included, updated on every scroll and read when
     * scrolling stops.
     */
    private int mLastItemIndex;

    public QuestionHistoryMeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept for the fragment's life, so the list, adapter and loaded rows
        // survive view recreation; on reuse it is first detached, because a view that already has
        // a parent cannot be returned to a new container.
        if (null == mRoot) {
            mRoot = (FrameLayout) inflater.inflate(R.layout.fragment_question_me_history, container, false);

            mSwipeLayout = (SwipeRefreshLayout) mRoot.findViewById(R.id.swipe_fresh_layout);
            mSwipeLayout.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
            mSwipeLayout.setOnRefreshListener(this);

            mListView = (ListView) mRoot.findViewById(R.id.question_history_me_list);
            mListView.setOnScrollListener(this);
            mListView.setOnItemClickListener(this);
        } else {
            ViewGroup root = (ViewGroup) mRoot.getParent();
            if (null != root) {
                root.removeView(mRoot);
            }
        }

        // Runs on both paths; the adapter and footer are built once, while the overlay lookups and
        // retry listener are redone each time.
        initView();

        return mRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads only when no rows are held, so a recreated view keeps its old rows without a
        // refetch.
        if (mQuestionHistory.isEmpty()) {
            showLoading();
            loadData();
        }
    }

    private void initView() {
        if (null == mAdapter) {
            mAdapter = new QuestionHistoryMeAdapter(getActivity(), mQuestionHistory);
            mFootView = Utils.generateTextView(getActivity(), R.string.loading, 0xff999999, 12f);
            mFootView.setBackgroundColor(0xffffffff);
            mFootView.setGravity(Gravity.CENTER);
            // Height converted to pixels, e.g. 36 dp at density 2.0 gives 72 px.
            mFootView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(36)));
            mFootView.setVisibility(View.GONE);

            // Added as not selectable and before setAdapter; it occupies list position
            // mAdapter.getCount(), which the scroll check compares against.
            mListView.addFooterView(mFootView, null, false);

            mListView.setAdapter(mAdapter);
        }

        mLoadingView = mRoot.findViewById(R.id.loading_container);
        mErrorView = (FrameLayout) mRoot.findViewById(R.id.error_container);
        mErrorText = (TextView) mErrorView.findViewById(R.id.error_tip);
        // Tapping the error overlay retries the page at the current offset.
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                loadData();
            }
        });
    }

    /**
     * Load page data
     */
    private void loadData() {
        HashMap<String, String> params = buildRequest();
        String url = "https://app.service.example/user/v1/question";
        NetworkRequest.post(url, params, HistoryQuestion.class, this, this);
    }

    /**
     * Build request with common parameters
     *
     * @return params
     */
    private HashMap<String, String> buildRequest() {
        HashMap<String, String> params = new HashMap<>();
        params.put("DUID", Config.getUserToken(getActivity()));
        params.put("uid", "0");
        // offset and limit select the page; whether another follows depends on the hasMore flag in
        // the reply.
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(LIMIT));
        return params;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Undoes the step made when scrolling, so the same page is retried: a failure at offset 40
        // leaves 20, and the next scroll asks for 40 again. A failed first page keeps offset at 0.
        if (offset > 0) {
            offset -= LIMIT;
        }
        showError();
        mSwipeLayout.setRefreshing(false);
        isLoading = false;
    }

    @Override
    public void onResponse(HistoryQuestion response) {
        // Success needs both errNo 0 and a non-null data body; anything else takes the else
        // branch.
        if (response.errNo == 0 && null != response.data) {
            hasMore = response.hasMore;
            showMain();
            // Offset 0 comes from the first load or a refresh, so the old rows are replaced
            // instead of appended to.
            if (offset == 0) {
                mQuestionHistory.clear();
            }
            mQuestionHistory.addAll(response.data.questions);
            mAdapter.notifyDataSetChanged();
            // When the server reports the end, the footer stays visible with the end-of-content
            // text; otherwise it is hidden until the next page request shows it.
            if (!hasMore) {
                showFooter();
                mFootView.setText(R.string.no_more_content);
            } else {
                hideFootView();
            }
        } else {
            // A rejected first page shows the error overlay, while a rejected later page only
            // rolls back the offset and leaves the shown rows alone.
            if (offset == 0) {
                showError();
            } else {
                offset -= LIMIT;
            }
        }
        mSwipeLayout.setRefreshing(false);
        isLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Requires an idle list whose last visible row is the footer position, more data and no
        // pending page. For example, with 20 rows the footer is index 20, so offset becomes 20 and
        // the second page is requested.
        if (scrollState == SCROLL_STATE_IDLE && mLastItemIndex == mAdapter.getCount() && hasMore && !isLoading) {
            isLoading = true;
            offset += LIMIT;
            loadData();
            if (offset > 0) {
                showFooter();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Counts the footer, so it equals the adapter count exactly when the footer is the last
        // visible row.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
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
        if (!Utils.isNetworkConnected(getActivity())) {
            mErrorText.setText(R.string.network_invalid);
        } else {
            mErrorText.setText(R.string.server_load_failed);
        }
    }

    private void showMain() {
        // Visibility is changed only when needed; both overlays end up GONE.
        if (mLoadingView.getVisibility() != View.GONE) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mErrorView.getVisibility() != View.GONE) {
            mErrorView.setVisibility(View.GONE);
        }
    }

    /**
     * trans dp to px
     */
    private int dp2px(int dp) {
        float mDensity = getResources().getDisplayMetrics().density;
        // Rounds to nearest, e.g. 36 dp at density 1.5 gives 54.5, truncated to 54.
        return (int) (dp * mDensity + 0.5f);
    }

    @Override
    public void onRefresh() {
        mSwipeLayout.setRefreshing(true);
        // Resetting to 0 makes onResponse clear the list before adding the first page again.
        offset = 0;
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the list directly because no header views are added ahead of the
        // rows.
        HistoryQuestion.Question item = mQuestionHistory.get(position);
        // The question id is narrowed to int for createIntent.
        Intent intent = QuestionDetailActivity.createIntent(getActivity(), (int) item.qid);
        startActivity(intent);
    }
}
