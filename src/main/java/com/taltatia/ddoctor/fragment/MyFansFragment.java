/*
 * Shows a paged list of the fans of the user whose id arrives in the "seeuid" argument, fetched
 * from the fanslist endpoint ten at a time and shown through a MyFollowListAdapter. initView binds
 * the views and listeners and covers the root FrameLayout with a loading overlay, initData
 * attaches the adapter and sends the first request, and onResponse or onErrorResponse ends each
 * request. The inherited mOffset is the shared paging cursor: a pull-to-refresh resets it to 0 so
 * the next response replaces the list, while scrolling down to the footer adds 10 so the next
 * response is appended. Tapping an expert or user row opens that person's UserInfoActivity unless
 * it is the signed-in user.
 */
package com.taltatia.ddoctor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.adapter.MyFollowListAdapter;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.user.model.FollowFansModel;
import com.taltatia.ddoctor.user.model.MyFollowFansModel;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.LoadingView;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 我的粉丝
 */
public class MyFansFragment extends NoTabFragment implements Response.Listener<MyFollowFansModel> {

    /**
     * Holds expert and user rows mixed in one list, in the order onResponse appends them.
     */
    private MyFollowListAdapter mListAdapter;

    /**
     * ListView position of the last visible row, footer included, refreshed on every scroll and
     * compared with the adapter count to detect the end of the list.
     */
    private int mLastItemIndex;

    /**
     * Server's hasMore flag from the last page that had rows; it gates whether reaching the end
     * loads another page.
     */
    private boolean mHasMore;

    private SwipeRefreshLayout mRefreshLayout;

    private ListView mListView;

    /**
     * One image serves both the offline state and the empty-list state; request and onResponse
     * swap its drawable.
     */
    private ImageView mNoThingView;

    private long mSeeuid;

    private LoadingView mLoadingView;

    /**
     * Layout root, which hosts the loading overlay as a full-size child.
     */
    private FrameLayout view;
    /**
     * The id goes into the arguments Bundle so initView can read it back; creating the fragment
     * any other way leaves getArguments() null there.
     */
    public static MyFansFragment newInstance(long seeuid) {
        MyFansFragment fragment = new MyFansFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("seeuid", seeuid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.list_layout_notitle;
    }

    @Override
    protected void initView(View v) {
        mSeeuid = getArguments().getLong("seeuid");
        // The layout's root view must be a FrameLayout or this cast fails.
        view=(FrameLayout)v;
        mNoThingView = (ImageView) v.findViewById(R.id.panel_kongyemian);
        mRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout.setColorScheme(R.color.color1, R.color.color2,
                R.color.color3, R.color.color4);
        showLoadingView();
        mListView = (ListView) v.findViewById(R.id.list_view);
        // The footer is added with isSelectable false, and its position equals
        // mListAdapter.getCount(), which the end-of-list check relies on.
        mListView.addFooterView(footerview, null, false);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(this);
    }

    @Override
    protected void initData(){
        mListAdapter = new MyFollowListAdapter(mContext,1);
        // The adapter is told whose fan list it is showing.
        mListAdapter.setFromUid(mSeeuid);
        mListView.setAdapter(mListAdapter);

        request();
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        // With the offset back at 0, onResponse clears the adapter instead of appending.
        mOffset = 0;
        request();
    }

    private void request() {
        // Every request first removes the loading overlay, including the one added in initView.
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", ""+mSeeuid);
        params.put("offset", String.valueOf(mOffset));
        params.put("limit", String.valueOf(10));
        // When offline, nothing is posted, so neither callback runs; only the disconnected image
        // is shown.
        if(Utils.isNetworkConnected(mContext)){
            mNoThingView.setVisibility(View.GONE);
            // This fragment is both the success and the error listener, so exactly one of
            // onResponse and onErrorResponse ends the call.
            NetworkRequest.post("http://app.petclinic.example/user/v2/fanslist", params, MyFollowFansModel.class,
                    this, this);
        }else{
            mNoThingView.setImageResource(R.drawable.loading_duanwang);
            mNoThingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResponse(MyFollowFansModel response) {
        hideLoadingView();
        if (null != response && null != response.data) {
            // The first page or a refresh replaces the list; the empty image appears only when
            // both lists are null, not when they are merely empty.
            if (mOffset == 0) {
                mListAdapter.clear();
                if(response.data.userlist == null && response.data.expertlist == null){
                    mNoThingView.setImageResource(R.drawable.panel_kongyemian);
                    mNoThingView.setVisibility(View.VISIBLE);
                }
            } else {
                // A later page with no experts and no users ends here with a toast, leaving
                // mHasMore and the footer as they were.
                if ((null == response.data.userlist || response.data.userlist.size() <= 0)
                        && (null == response.data.expertlist || response.data.expertlist.size() <= 0)) {
                    Utils.showToast(mContext, R.string.no_more_content);
                    return;
                }
            }
            // Experts go before users within each page; for example 2 experts and 8 users append
            // as rows 0–1 experts, then 2–9 users.
            List<Object> list = new ArrayList<Object>();
            if (null != response.data.expertlist && response.data.expertlist.size() > 0) {
                list.addAll(response.data.expertlist);
            }
            if (null != response.data.userlist && response.data.userlist.size() > 0) {
                list.addAll(response.data.userlist);
            }
            if (list.size() > 0) {
                mListAdapter.addData(list);
            }
            mHasMore = response.data.hasMore;
        }
        // Hides the footer that onScrollStateChanged showed while the page loaded.
        footerview.setVisibility(View.INVISIBLE);
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request only resets the spinner, overlay and footer; the rows already shown
        // stay.
        mRefreshLayout.setRefreshing(false);
        hideLoadingView();
        footerview.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = mListAdapter.getItem(position);
        Intent intent = new Intent();
        if (obj instanceof FollowFansModel.Expert) {
            FollowFansModel.Expert ExpData = (FollowFansModel.Expert) obj;
            intent.putExtra("seeuid",ExpData.uid);
            // Rows for the signed-in user are ignored; any other expert opens their profile with
            // their uid as "seeuid".
            if(ExpData.uid == Config.getUserId(mContext)){
                return;
            }else{//跳转到别人的主页
                intent.setClass(mContext, UserInfoActivity.class);
            }

        } else if (obj instanceof FollowFansModel.User) {
            FollowFansModel.User userData = (FollowFansModel.User) obj;
            if(userData.uid == Config.getUserId(mContext)){
                return;
            }else{//跳转到别人的主页
                intent.putExtra("seeuid",userData.uid);
                intent.setClass(mContext, UserInfoActivity.class);
            }
        }
        mContext.startActivity(intent);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Example: first visible 5 and 6 rows visible gives 5 + 6 - 1 = 10.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With 10 rows the footer sits at position 10, so the check passes only when the footer is
        // the last visible item and scrolling has stopped.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mLastItemIndex == mListAdapter.getCount()) {
            if (mHasMore) {
                // Moves to the next page of 10, e.g. offset 0 becomes 10, then 20.
                mOffset += 10;
                footerview.setVisibility(View.VISIBLE);
                request();
            } else {
                Utils.showToast(mContext, R.string.no_more_content);
            }
        }
    }

    public void showLoadingView() {
        if (null == mLoadingView) {
            mLoadingView = new LoadingView(getActivity());
            mLoadingView.setBackgroundColor(getResources().getColor(R.color.background_color));
        }
        // The overlay is detached from any current parent first, since addView throws if the view
        // already has one.
        ViewParent viewParent = mLoadingView.getParent();
        if (null != viewParent) {
            ((ViewGroup) viewParent).removeView(mLoadingView);
        }
        view.addView(mLoadingView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void hideLoadingView() {
        if (null != mLoadingView) {
            ViewParent viewParent = mLoadingView.getParent();
            if (null != viewParent) {
                ((ViewGroup) viewParent).removeView(mLoadingView);
            }
            // Dropping the reference makes the next showLoadingView build a fresh overlay.
            mLoadingView = null;
        }
    }
}
