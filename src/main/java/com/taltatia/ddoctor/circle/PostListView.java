/*
 * A swipe-to-refresh list of posts runs in one of two modes chosen by setListType: the user's own
 * posts, paged with a loading footer, or recommended posts, fetched as a single first page.
 * request() posts offset and limit to the mode's endpoint, and this view receives the reply in
 * onResponse or onErrorResponse. Those handlers feed the mode's adapter and reset the refresh and
 * loading flags. In the paged mode, onScroll tracks the last visible row; when scrolling stops
 * there, onScrollStateChanged moves the offset on by one page and requests again.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.PostItem;
import com.taltatia.ddoctor.model.PostListDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PostListView extends FrameLayout
        implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
        Response.Listener<PostListDoc>, Response.ErrorListener,
        AdapterView.OnItemClickListener {

    /**
     * List modes passed to setListType; any value other than POST_LIST_MINE takes the recommended
     * path.
     */
    public static final int POST_LIST_MINE = 300;
    public static final int POST_LIST_RECOMMEND = 301;

    /**
     * Sent as the request limit and also used as the step by which mOffset moves per page.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * Adapter index of the last visible data row, written by onScroll and read when scrolling goes
     * idle.
     */
    private int mLastItemIndex;
    private PostListAdapter mListAdapter;
    private PostListSimpleAdapter mSimpleListAdapter;
    private ListView mListView;
    private TextView mFootView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * True while a pull-to-refresh request is in flight; the adapter then gets the page with this
     * flag, and the spinner is stopped when the reply or error arrives.
     */
    private boolean mIsRefresh;
    private int mOffset;
    private int mListType;
    /**
     * Blocks a second page request from the scroll handler while one is still pending.
     */
    private boolean mIsDataLoading = false;

    public PostListView(Context context) {
        super(context);
        init(context);
    }

    public PostListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PostListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(0xffb2e0dd);
        LayoutInflater inflater = LayoutInflater.from(context);
        View mContainer = inflater.inflate(R.layout.circle_list_layout, this);
        mRefreshLayout = (SwipeRefreshLayout) mContainer.findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);

        mFootView = Utils.generateTextView(context, R.string.loading, 0xff999999, 12.0f);
        mFootView.setBackgroundColor(0xffffffff);
        mFootView.setGravity(Gravity.CENTER);
        AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Utils.dp2px(context, 36.0f));
        mFootView.setLayoutParams(p);
        // The footer stays hidden for the first page; request shows it only when mOffset is above
        // zero.
        mFootView.setVisibility(View.GONE);

        mListView = (ListView) mContainer.findViewById(R.id.list_view);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Must run once before any data appears: it creates only the adapter for the chosen mode,
     * leaving the other adapter null, and starts the first request.
     */
    public void setListType(int listType) {
        Context context = getContext();
        mListType = listType;
        if (mListType == POST_LIST_MINE) {
            mListAdapter = new PostListAdapter(context);
            // Passing false makes the footer unselectable, so taps on it do not reach onItemClick.
            mListView.addFooterView(mFootView, null, false);
            mListView.setOnScrollListener(this);
            mListView.setAdapter(mListAdapter);
        } else {
            mSimpleListAdapter = new PostListSimpleAdapter(context);
            mListView.setAdapter(mSimpleListAdapter);
        }
        request();
    }

    private void request() {
        mIsDataLoading = true;
        if (mOffset > 0) {
            mFootView.setVisibility(View.VISIBLE);
        }
        Context context = getContext();
        Map<String, String> params = new HashMap<String, String>();
        // The user token is added only in the own-posts mode and only when logged in.
        if (mListType == POST_LIST_MINE && Config.isLogin(context)) {
            params.put("DUID", Config.getUserToken(context));
        }
        params.put("offset", String.valueOf(mOffset));
        params.put("limit", String.valueOf(PAGE_SIZE));

        String url = mListType == POST_LIST_MINE ? "http://app.petclinic.example/circle/v1/list"
                : "http://app.petclinic.example/circle/v1/recommendpost";
        NetworkRequest.post(url, params, PostListDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Undoes the page step so the failed page can be retried: if loading offset 20 fails,
        // mOffset returns to 10, and the next scroll to the end moves it back to 20. Refresh
        // starts at zero, so it has nothing to undo.
        if (!mIsRefresh && mOffset >= PAGE_SIZE) {
            mOffset -= PAGE_SIZE;
        }
        if (mIsRefresh) {
            mRefreshLayout.setRefreshing(false);
            mIsRefresh = false;
        }
        hideFootView();
        mIsDataLoading = false;
    }

    @Override
    public void onResponse(PostListDoc response) {
        if (response != null && response.data != null) {
            List<PostItem> list = response.data.posts;
            if (list != null && list.size() > 0) {
                if (mListType == POST_LIST_MINE) {
                    mListAdapter.addData(list, mIsRefresh);
                } else if (mSimpleListAdapter != null) {
                    mSimpleListAdapter.addData(list, mIsRefresh);
                }
            } else {
                // no more content to show
                if (mListType == POST_LIST_MINE) {
                    // The no-more-content text is shown only when rows already exist, so an empty
                    // list gets no such text. The footer is not hidden on this path.
                    if (mListAdapter.getCount() > 0) {
                        mFootView.setText(R.string.no_more_content);
                    }
                } else {
                    if (mSimpleListAdapter.getCount() > 0) {
                        mFootView.setText(R.string.no_more_content);
                    }
                }
            }
        } else {
            // no more content to show
            if (mListType == POST_LIST_MINE) {
                if (mListAdapter.getCount() > 0) {
                    mFootView.setText(R.string.no_more_content);
                }
            } else {
                if (mSimpleListAdapter.getCount() > 0) {
                    mFootView.setText(R.string.no_more_content);
                }
            }
        }
        // Stops the spinner only for refresh-triggered replies; a page load never started it.
        if (mIsRefresh) {
            mRefreshLayout.setRefreshing(false);
            mIsRefresh = false;
        }
        mIsDataLoading = false;
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        mIsRefresh = true;
        // Restarting from offset zero with mIsRefresh set lets the adapter get this page with the
        // refresh flag.
        mOffset = 0;
        request();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int lastIndex;
        if (mListType == POST_LIST_MINE) {
            lastIndex = mListAdapter.getCount() - 1;
        } else {
            lastIndex = mSimpleListAdapter.getCount() - 1;
        }
        // Loads the next page only once scrolling has stopped with the last data row in view and
        // no request pending.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mLastItemIndex == lastIndex && !mIsDataLoading) {
            mOffset += PAGE_SIZE;
            request();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The last visible position includes the footer row that follows the data. For example,
        // first 5 and visible 8 give position 12, the footer, so the extra minus one yields 11,
        // the last adapter row.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PostItem item;
        String event;
        if (mListType == POST_LIST_MINE) {
            item = mListAdapter.getItem(position);
            event = "event_quan_list_new";
        } else {
            item = mSimpleListAdapter.getItem(position);
            event = "event_quan_list_cream";
        }
        Context context = getContext();
        // Records an analytics event whose name depends on the list mode before opening the detail
        // screen.
        MobclickAgent.onEvent(context, event);
        Intent intent = new Intent(context, PostDetailsActivity.class);
        intent.putExtra("post_id", item.pid);
        context.startActivity(intent);
    }

    private void hideFootView() {
        if (mFootView.getVisibility() == View.VISIBLE) {
            mFootView.setVisibility(View.GONE);
        }
    }
}
