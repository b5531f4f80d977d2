/*
 * Shows a paginated list of one user's questions, with a profile header filled from the first
 * question of each page. Each request posts the user token, the uid from the arguments, the
 * current offset and LIMIT. Coming to rest at the list's end advances offset, pull-to-refresh
 * resets it to 0, and a failed later page moves it back. A response for offset 0 replaces the
 * list, later pages append, and the footer row shows loading or end-of-content text. Tapping a
 * question opens its detail screen.
 */
package com.taltatia.ddoctor.question;

import android.content.Context;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.HistoryQuestion;
import com.taltatia.ddoctor.model.Sex;
import com.taltatia.ddoctor.question.adapter.QuestionHistoryAdapter;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QuestionHistoryFragment extends Fragment implements Response.ErrorListener, Response.Listener<HistoryQuestion>, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {
    /**
     * Page size; offset moves in steps of this size or is reset to 0.
     */
    private static final int LIMIT = 20;
    private TextView mErrorText;
    private FrameLayout mErrorView;
    private View mLoadingView;
    private FrameLayout mRoot;
    private ListView mListView;
    private View mHeaderView;
    private QuestionHistoryAdapter mAdapter;
    private ArrayList<HistoryQuestion.Question> mQuestionHistory = new ArrayList<HistoryQuestion.Question>();
    private NetworkImageView mDogIcon;
    private TextView mDogNickName;
    private TextView mDogKind;
    private TextView mDogAge;
    private ImageView mDogGender;
    private LayoutInflater mInflater;
    private TextView mFootView;
    /**
     * Index of the first question in the page being requested; starts at 0.
     */
    private int offset;
    private boolean hasMore = true;
    /**
     * Set while a scroll-triggered page is in flight so further idle scroll events do not request
     * again; both callbacks clear it.
     */
    private boolean isLoading;
    /**
     * One past the last visible list row, updated by onScroll; list rows include the header and
     * footer.
     */
    private int maxVisibilityIndex;
    private SwipeRefreshLayout mSwipeRefresh;
    private View mHeaderViewContainer;
    private int mUserId;
    private int uid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the "uid" argument; getInt gives 0 when the key is absent.
        mUserId = getArguments().getInt("uid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is inflated once and kept across view recreation; a reused root is first
        // removed from its old parent, since a view can have only one parent.
        if (mRoot == null) {
            mRoot = (FrameLayout) inflater.inflate(R.layout.fragment_question_history, container, false);
            mListView = (ListView) mRoot.findViewById(R.id.question_history_list);
            mListView.setOnItemClickListener(this);
        } else {
            final ViewGroup root = (ViewGroup) mRoot.getParent();
            if (root != null) {
                root.removeView(mRoot);
            }
        }
        // initView runs here and again in onActivityCreated; the mAdapter check limits list setup
        // to the first call, while the error-view listener is set on every call.
        initView();
        return mRoot;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        // Fetches only when nothing is loaded yet, so a recreated view keeps its rows without a
        // new request.
        if (mQuestionHistory.isEmpty()) {
            loadData();
        }
    }

    private void initView() {
        mLoadingView = mRoot.findViewById(R.id.loading_container);
        mErrorView = (FrameLayout) mRoot.findViewById(R.id.error_container);
        mErrorText = (TextView) mErrorView.findViewById(R.id.error_tip);
        mErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLoading();
                loadData();
            }
        });
        // First call only: builds the adapter over the shared question list, the footer, swipe
        // refresh and header, then attaches them to the list.
        if (mAdapter == null) {
            mAdapter = new QuestionHistoryAdapter(getActivity(), mQuestionHistory);
            // Plain text footer row, 36 dp high, hidden until a further page is requested.
            mFootView = Utils.generateTextView(getActivity(), R.string.loading, 0xff999999, 12.f);
            mFootView.setBackgroundColor(0xffffffff);
            mFootView.setGravity(Gravity.CENTER);
            mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp2px(36)));
            mFootView.setVisibility(View.GONE);

            mSwipeRefresh = (SwipeRefreshLayout) mRoot.findViewById(R.id.swipe_fresh_layout);
            mSwipeRefresh.setOnRefreshListener(this);
            mSwipeRefresh.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);

            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mHeaderView = mInflater.inflate(R.layout.question_history_header, null, false);
            mDogIcon = (NetworkImageView) mHeaderView.findViewById(R.id.dog_icon);
            mDogNickName = (TextView) mHeaderView.findViewById(R.id.dog_nickname);
            mDogKind = (TextView) mHeaderView.findViewById(R.id.dog_kind);
            mDogGender = (ImageView) mHeaderView.findViewById(R.id.dog_gender);
            mDogAge = (TextView) mHeaderView.findViewById(R.id.dog_age);
            mHeaderViewContainer = mHeaderView.findViewById(R.id.header_container);
            // Header content stays hidden until showMain runs after a successful response.
            mHeaderViewContainer.setVisibility(View.GONE);
            // Header and footer are added as non-selectable rows before setAdapter, so they take
            // list positions but no item clicks.
            mListView.addHeaderView(mHeaderView, null, false);
            mListView.addFooterView(mFootView, null, false);
            mListView.setOnScrollListener(this);
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * Requests one page at the current offset, so callers set offset first.
     */
    private void loadData() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(getActivity()));
        params.put("uid", String.valueOf(mUserId));
        params.put("offset", String.valueOf(offset));
        params.put("limit", String.valueOf(LIMIT));
        NetworkRequest.post("https://app.dogclinic.example/user/v1/question", params, HistoryQuestion.class, this, this);
    }

    /**
     * Fills the header from one question: avatar thumbnail, name, family text, gender icon by the
     * MALE ordinal, and update_time written as text into the age view.
     */
    private void updateHeaderView(HistoryQuestion.Question item) {
        mDogIcon.setImageUrl(Utils.getThumbImageUrl(item.avatar), NetworkRequest.getImageLoader());
        mDogNickName.setText(item.name);
        mDogKind.setText(item.family);
        if (item.sex == Sex.MALE.ordinal()) {
            mDogGender.setImageResource(R.drawable.boy);
        } else {
            mDogGender.setImageResource(R.drawable.girl);
        }
        mDogAge.setText(String.valueOf(item.update_time));
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed first page shows the error screen; a failed later page undoes the advance, e.g.
        // offset 40 goes back to 20 so the next scroll to the end asks for 40 again.
        if (offset == 0) {
            showError();
        } else {
            offset -= LIMIT;
        }
        // Ends the refresh spinner and clears isLoading so another page can be requested.
        mSwipeRefresh.setRefreshing(false);
        isLoading = false;
    }

    @Override
    public void onResponse(HistoryQuestion response) {
        if (response.errNo == 0 && response.data != null) {
            if (!response.data.questions.isEmpty()) {
                updateHeaderView(response.data.questions.get(0));
            }
            hasMore = response.hasMore;
            showMain();
            // Offset 0 means a first load or refresh, so old rows are dropped before the page is
            // added; later pages append.
            if (offset == 0) {
                mQuestionHistory.clear();
            }
            mQuestionHistory.addAll(response.data.questions);
            mAdapter.notifyDataSetChanged();
            // Without more pages the footer text changes to the no-more-content message; otherwise
            // the footer is hidden until the next request.
            if (!hasMore) {
                mFootView.setText(R.string.no_more_content);
            } else {
                hideFootView();
            }
        } else {
            // Same rollback as in onErrorResponse, for a response the server marked as failed.
            if (offset == 0) {
                showError();
            } else {
                offset -= LIMIT;
            }
        }
        mSwipeRefresh.setRefreshing(false);
        isLoading = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires when scrolling stops, nothing is loading, and the rows up to the last visible one
        // equal the number of loaded questions; with 20 questions and the header at row 0, that is
        // when row 19 is the last row on screen.
        if (scrollState == SCROLL_STATE_IDLE && !isLoading && maxVisibilityIndex == mAdapter.getCount()) {
            // offset advances before the request, so both callbacks see the offset of the page
            // that was asked for.
            offset += LIMIT;
            isLoading = true;
            loadData();
            if (offset > 0) {
                showFooter();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        maxVisibilityIndex = firstVisibleItem + visibleItemCount;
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
        mHeaderViewContainer.setVisibility(View.GONE);
    }

    private void showError() {
        mLoadingView.setVisibility(View.GONE);
        mErrorView.setVisibility(View.VISIBLE);
        mHeaderViewContainer.setVisibility(View.GONE);
        if (!Utils.isNetworkConnected(getActivity())) { // network not available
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
        if (mHeaderViewContainer.getVisibility() == View.GONE) {
            mHeaderViewContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Converts dp to pixels, rounding to nearest: 36 dp at density 2.625 is 94.5, plus 0.5 gives
     * 95.
     */
    private int dp2px(int dp) {
        float mDensity = getResources().getDisplayMetrics().density;
        return (int) (dp * mDensity + 0.5f);
    }

    @Override
    public void onRefresh() {
        mSwipeRefresh.setRefreshing(true);
        // Resetting offset to 0 makes onResponse replace the list with the first page.
        offset = 0;
        loadData();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count the header row, so the item comes from the list's wrapping adapter;
        // header and footer are non-selectable, so only question rows reach here.
        final Object item = parent.getAdapter().getItem(position);
        HistoryQuestion.Question question = (HistoryQuestion.Question) item;
        // qid is cast to int for the detail screen's "qid" extra.
        Intent intent = QuestionDetailActivity.createIntent(getActivity(), (int) question.qid);
        startActivity(intent);
    }
}
