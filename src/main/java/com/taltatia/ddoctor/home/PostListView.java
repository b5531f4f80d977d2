/*
 * Shows a paged, pull-to-refresh list of posts under an image-carousel header. setQuestionType
 * restarts at offset 0, shows a loading overlay and requests the first page of posts and the
 * banner. onResponse groups each run of reply entries under the post before it and appends the
 * result to the adapter. Scrolling idle to the end requests the next page while the server reports
 * more. Every response or error clears the refresh spinner, the overlay and the footer. The
 * carousel runs only while the window is visible.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.activity.TzDetailActivity;
import com.taltatia.ddoctor.model.BannerModel;
import com.taltatia.ddoctor.model.Post;
import com.taltatia.ddoctor.model.PostlistBean;
import com.taltatia.ddoctor.model.ProcessPostData;
import com.taltatia.ddoctor.slide.IntentUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.LoadingView;
import com.taltatia.ddoctor.view.widget.ImageFlow;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class PostListView extends FrameLayout implements Response.Listener<PostlistBean>, Response.ErrorListener,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Sent as limit, and added to mOffset for each further page.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Offset of the next request. At 0 the response replaces the list instead of appending to it.
     */
    private int mOffset = 0;
    private ImageFlow mImgFlow = null;
    private List<BannerModel.BannerData> mBannerList = new ArrayList<BannerModel.BannerData>();
    private LoadingView mLoadingView;
    private Context mContext;
    private SwipeRefreshLayout mRefreshLayout;
    private ListView listView;
    /**
     * Taken from the last response's hasMore flag, and controls whether reaching the end loads
     * another page.
     */
    private boolean mHasMore;
    private PostListAdapter mListAdapter;
    /**
     * Recomputed on every scroll and compared with the adapter count to detect the end of the
     * list.
     */
    private int mLastItemIndex;
    private RelativeLayout footerview;
    private TextView footerviewTxt;
    private int isHeaderView;
    /**
     * The reply group being filled while a response is parsed; kept as a field so consecutive
     * replies join the same list.
     */
    private ArrayList<Post> replyListItem;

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

    /**
     * Restarts from the first page and reloads both the posts and the banner.
     */
    public void setQuestionType(int type) {
        mOffset = 0;
        showLoadingView();
        request();
        requestBanner();
    }

    private void init(Context context) {
        mContext = getContext();
        setBackgroundColor(getResources().getColor(R.color.background_color));
        LayoutInflater.from(context).inflate(R.layout.list_layout, this);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);
        mListAdapter = new PostListAdapter(context);
        // Inflated without a parent and kept invisible until a load-more request is made.
        footerview = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_footer_view, null);
        footerviewTxt = (TextView) footerview.findViewById(R.id.txtData);
        footerviewTxt.setText("正在加载...");
        footerview.setVisibility(View.INVISIBLE);
        listView = (ListView) findViewById(R.id.list_view);
        // Header and footer are added before setAdapter and marked non-selectable, so they get no
        // item clicks.
        mImgFlow = (ImageFlow) LayoutInflater.from(getContext()).inflate(R.layout.imagefolwlayout, null);
        listView.addHeaderView(mImgFlow, null, false);
        listView.addFooterView(footerview, null, false);
        listView.setAdapter(mListAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * Sends DUID only when logged in. Entries of type "web" or "local" are added to mBannerList
     * and shown in the carousel. An empty list or a failed request removes the header.
     */
    private void requestBanner() {
        Map<String, String> params = new HashMap<String, String>();
        if (Config.isLogin(mContext))
            params.put("DUID", Config.getUserToken(mContext));

        NetworkRequest.post("https://api.petapp.example/app/v1/homebanner", params,
                BannerModel.class, new Response.Listener<BannerModel>() {
                    public void onResponse(BannerModel response) {
                        if (response != null) {
                            if ((response != null) && (response.data != null)) {
                                if (response.data.size() > 0) {
                                    for (BannerModel.BannerData item : response.data) {
                                        if (item.type.equals("web") || item.type.equals("local"))
                                            mBannerList.add(item);
                                    }
                                    mImgFlow.setData(mBannerList);
                                    isHeaderView = 1;
                                    // Re-adds the carousel if an earlier empty or failed response
                                    // removed it.
                                    if (listView.getHeaderViewsCount() <= 0) {
                                        listView.addHeaderView(mImgFlow);
                                    }
                                } else {
                                    listView.removeHeaderView(mImgFlow);
                                    isHeaderView = 0;
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listView.removeHeaderView(mImgFlow);
                        isHeaderView = 0;
                    }
                });
    }


    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        if (Config.isLogin(getContext()))
            params.put("DUID", Config.getUserToken(getContext()));
        // Example: the third page sends offset 20 and limit 10.
        params.put("offset", String.valueOf(mOffset));
        params.put("limit", String.valueOf(PAGE_SIZE));
        NetworkRequest.post("https://api.petapp.example/post/v1/list", params, PostlistBean.class, this, this);
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        // Resetting the offset to 0 makes the response replace the list. Without a network
        // connection the user is told and the spinner stops at once.
        mOffset = 0;
        if (Utils.isWifiConnected(getContext()) || Utils.isNetworkConnected(getContext())) {
            request();
        } else {
            Utils.showToast(getContext(), "网络不给力～～");
            mRefreshLayout.setRefreshing(false);
        }
        // The banner is fetched again only when its header was removed earlier.
        if (listView.getHeaderViewsCount() <= 0) {
            requestBanner();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions count header rows, so the header count is subtracted. Example: with the
        // carousel present, tapping position 1 opens adapter item 0.
        final ProcessPostData processPostData = mListAdapter.getItem(position - listView.getHeaderViewsCount());
        Bundle extras = new Bundle();
        extras.putLong("post_id", processPostData.postdata.id);
        Intent intent = new Intent(mContext, TzDetailActivity.class);
        intent.putExtras(extras);
        IntentUtils.getInstance().startActivity(mContext, intent);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mRefreshLayout.setRefreshing(false);
        hideLoadingView();
        footerview.setVisibility(View.INVISIBLE);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onResponse(PostlistBean response) {
        if (response != null) {
            if ((response != null) && (response.data != null)) {
                List<Post> PostList = response.data.posts;
                if (PostList != null && PostList.size() > 0) {
                    // An empty post list leaves the current items in place, even on a refresh.
                    if (mOffset == 0) {
                        mListAdapter.clear();
                    }
                    final List<ProcessPostData> processPostList = new ArrayList<ProcessPostData>();
                    // Entries with a non-zero datatype are replies to the preceding post
                    for (int i = 0; i < PostList.size(); i++) {
                        // Example: datatypes [0, 1, 1, 0, 1] give two posts; the first gets
                        // replies 1 and 2, the second gets reply 4. Replies that come before any
                        // post in a response start a group that no post receives.
                        if (PostList.get(i).datatype == 0) {
                            ProcessPostData pdata = new ProcessPostData();
                            pdata.postdata = PostList.get(i);
                            processPostList.add(pdata);
                        } else {
                            if (i == 0 || PostList.get(i - 1).datatype == 0)
                                replyListItem = new ArrayList<Post>();
                            replyListItem.add(PostList.get(i));
                            // The same list object is assigned again for each reply in a run, so
                            // the post ends up with the whole group.
                            if (processPostList.size() > 0)
                                processPostList.get(processPostList.size() - 1).replyList = replyListItem;
                        }
                    }
                    mListAdapter.addPostListData(processPostList);
                }
                // Updated even when the page held no posts.
                mHasMore = response.data.hasMore;
            }
        }
        mRefreshLayout.setRefreshing(false);
        hideLoadingView();
        footerview.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads more only when scrolling stops with mLastItemIndex equal to the adapter count;
        // otherwise, if the server has no more, the user is told.
        if (scrollState == SCROLL_STATE_IDLE && mLastItemIndex == mListAdapter.getCount()) {
            if (mHasMore) {
                mOffset += PAGE_SIZE;
                footerview.setVisibility(View.VISIBLE);
                request();
            } else {
                Utils.showToast(mContext, R.string.no_more_content);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: carousel, 10 posts and the footer make rows 0 to 11. With the footer in view,
        // first 4 and visible 8 give 4 + 8 - 2 = 10, which equals the adapter count.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 2;
    }

    /**
     * Detaches the overlay from any parent, then adds it last and full size, so it draws over the
     * list in this FrameLayout.
     */
    private void showLoadingView() {
        Context context = getContext();
        if (mLoadingView == null) {
            mLoadingView = new LoadingView(context);
            mLoadingView.setBackgroundColor(getResources().getColor(R.color.background_color));
        }

        ViewParent viewParent = mLoadingView.getParent();
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeView(mLoadingView);
        }
        addView(mLoadingView, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void hideLoadingView() {
        if (mLoadingView != null) {
            ViewParent viewParent = mLoadingView.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(mLoadingView);
            }
            // Dropping the reference makes the next showLoadingView create a new overlay.
            mLoadingView = null;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Starts the carousel when the window becomes visible and stops it in any other state.
        if (visibility == VISIBLE) {
            mImgFlow.startImageFlow();
        } else {
            mImgFlow.stopImageFlow();
        }
    }
}
