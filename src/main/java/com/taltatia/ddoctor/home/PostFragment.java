/*
 * Shows a pull-to-refresh feed of posts with a banner header and a post-type switch that floats
 * once the header scrolls away. A top refresh or the first resume requests the banners, and their
 * success callback then requests the first page of posts. Scrolling to the bottom requests further
 * pages of 10 while the server reports more. Both request chains share postNewModelList, mHasMore
 * and create_time. A PostTypeUpdateEvent on the EventBus skips the banner request, re-adds the
 * cached banner model and reloads posts for the new type.
 */
package com.taltatia.ddoctor.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseFragment;
import com.taltatia.ddoctor.base.widget.refreshlayout.IVerticalRefreshListener;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.event.PostTypeUpdateEvent;
import com.taltatia.ddoctor.home.model.BannerModelList;
import com.taltatia.ddoctor.home.model.HomeBannerModel;
import com.taltatia.ddoctor.home.model.PostNewModel;
import com.taltatia.ddoctor.post.widget.PostTypeSwichView;
import com.taltatia.ddoctor.utils.DogConstans;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostFragment extends BaseFragment {
    /**
     * Height the header can scroll before its embedded type switch reaches the top; set in
     * setPostTypeSwitchViewVisibility, so it stays 0 until that runs.
     */
    private int headerOffset;
    private PullRefreshLayout mSwipeRefreshLayout;
    private AbstractRequest postListRequest;
    private boolean mHasMore;
    /**
     * Holds Object because it mixes the BannerModelList at index 0 with PostNewModel entries.
     */
    private ArrayList<Object> postNewModelList = new ArrayList<>();
    private PostListRecyclerAdapter mPostListRecyclerAdapter;
    /**
     * Cursor from the last post response, sent back only when requesting pages after the first.
     */
    private int create_time;
    private boolean firstLoad = true;
    /**
     * Post type sent to the server; -1 selects the current user's own posts instead.
     */
    private int posttype = 2;
    private PostTypeSwichView postTypeSwithView;
    /**
     * Static, so the last parsed banners outlive this fragment and are shared by every instance.
     */
    private static BannerModelList bannerListModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be paired with the unregister in onDestroy, or the bus keeps a reference to a
        // destroyed fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public static PostFragment newInstance() {
        PostFragment fragment = new PostFragment();
        return fragment;

    }

    public void gotoTop() {
        mSwipeRefreshLayout.scrollToPositionWithOffset(0, 0);
        // Position 0 is the header, which already shows its own switch, so the floating copy is
        // hidden.
        postTypeSwithView.setVisibility(View.GONE);
    }

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (PullRefreshLayout) findViewById(R.id.listview);
        postTypeSwithView = (PostTypeSwichView) findViewById(R.id.post_type_switch);
        postTypeSwithView.setSwitch(posttype);
        mSwipeRefreshLayout.setPreLoad(PullRefreshLayout.PRELOAD);
        mSwipeRefreshLayout.setOnVerticalRefreshListener(mIVerticalRefreshListener);
        mPostListRecyclerAdapter = new PostListRecyclerAdapter(mContext);
        mSwipeRefreshLayout.setAdapter(mPostListRecyclerAdapter);
        showProgress();
    }

    @Override
    protected void onRealResume() {
        super.onRealResume();
        // The null check keeps firstLoad set until the view exists, so the initial load still
        // happens on a later resume.
        if (firstLoad && mSwipeRefreshLayout != null) {
            firstLoad = false;

            mSwipeRefreshLayout.setRefreshing(true);

            mOffset = 0;
            // Loads banners first; their success callback chains into the first post page.
            getBannerList(mOffset, 10);

        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.post_list_fragment;
    }

    private void getPostList(final int pn, int rn, int posttype) {

        // -1 lists the current user's own posts
        if (posttype == -1) {
            postListRequest = new MyPostListRequest();
            postListRequest.addPostParam("seeuid", "" + Config.getUserId(mContext));
        } else {
            postListRequest = new PostListRequest();
            postListRequest.addPostParam("posttype", String.valueOf(posttype));
            if (Config.isLogin(mContext)) {
                postListRequest.addPostParam("DUID", Config.getUserToken(mContext));
            }
        }


        postListRequest.addPostParam("offset", String.valueOf(pn));
        postListRequest.addPostParam("limit", String.valueOf(rn));
        // For pages after the first, the shared list is emptied so it carries only this page's
        // posts, and the previous create_time cursor is sent along.
        if (pn > 0) {
            postNewModelList.clear();
            postListRequest.addPostParam("create_time", String.valueOf(create_time));
        }
        getBaseActivity().netUtil.AsyncString(postListRequest, new StringRequestCallBack() {
            @Override
            public void parseJson(JSONObject jsonObject, boolean isFromCache) throws Exception {
                super.parseJson(jsonObject, isFromCache);
                JSONObject dataObject = jsonObject.optJSONObject(DogConstans.JSON_KEY_DATA);
                // A response without a data object makes dataObject null and throws here, which
                // the callback surfaces as an exception from parseJson.
                mHasMore = dataObject.optBoolean("hasMore");
                create_time = dataObject.optInt("create_time");

                JSONArray postList = dataObject.optJSONArray("posts");
                if (postList != null) {

                    for (int i = 0; i < postList.length(); i++) {
                        PostNewModel item = new PostNewModel(getBaseActivity(), postList.optJSONObject(i));
                        postNewModelList.add(item);
                    }
                }
            }

            @Override
            public void updateUI(String response, boolean isFromCache) {
                // pn == 0 tells the adapter this is a fresh list rather than an added page.
                mPostListRecyclerAdapter.updateUI(pn == 0, mHasMore, mSwipeRefreshLayout, postNewModelList);
                if (pn == 0) {
                    gotoTop();
                }
                hideProgress();
                // Cleared on both success and error so the switch is never left in a loading
                // state.
                postTypeSwithView.isLoading = false;
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                if (pn == 0) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    gotoTop();
                }
                hideProgress();
                postTypeSwithView.isLoading = false;

            }
        });
    }

    private void scrollToTop() {
        // Scrolls so the header is hidden by at most headerOffset, leaving its embedded switch at
        // the top.
        int firstPosition = mSwipeRefreshLayout.getLayoutManager().findFirstVisibleItemPosition();

        if (firstPosition != 0) {
            // Away from the top, jumps to the header pushed up by headerOffset; with headerOffset
            // still 0 the whole header shows, so the floating switch is hidden.
            mSwipeRefreshLayout.scrollToPositionWithOffset(0, -headerOffset);
            if (headerOffset == 0) {
                postTypeSwithView.setVisibility(View.GONE);
            }
        } else {
            PostCardView postCardView = (PostCardView) mSwipeRefreshLayout.getView(0);
            if (postCardView != null) {
                // When the header is already first, top is how far it has scrolled. For example,
                // with headerOffset 300, top 120 scrolls to -120 and keeps the position, while top
                // 350 is clamped to -300.
                int top = -postCardView.getInnerView().getTop();
                mSwipeRefreshLayout.scrollToPositionWithOffset(0, -(top >= headerOffset ? headerOffset : top));
            }
        }
    }


    private IVerticalRefreshListener mIVerticalRefreshListener = new IVerticalRefreshListener() {
        @Override
        public void onTopLoad() {
            mOffset = 0;
            getBannerList(mOffset, 10);
        }

        @Override
        public void onBottomLoad() {
            // Advances by the page size of 10 only while the last response reported hasMore.
            if (mHasMore) {
                mOffset += 10;
                getPostList(mOffset, 10, posttype);
                postTypeSwithView.isLoading = true;
            }
        }

        @Override
        public void onNoMoreLoad(boolean end) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            setPostTypeSwitchViewVisibility();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    };


    private void setPostTypeSwitchViewVisibility() {
        int firstPosition = mSwipeRefreshLayout.getLayoutManager().findFirstVisibleItemPosition();
        // Once the header has fully scrolled off, the floating switch is always shown.
        if (firstPosition >= 1) {
            postTypeSwithView.setVisibility(View.VISIBLE);
        } else {
            PostCardView headerView = (PostCardView) mSwipeRefreshLayout.getView(0);
            if (headerView == null || headerView.headerRoot == null) {
                return;
            }
            // For example, a 400 px header root with a 100 px switch gives headerOffset 300.
            headerOffset = headerView.headerRoot.getHeight() - headerView.postTypeSwitchView.getHeight();
            // Ratio of scrolled distance to headerOffset. With headerOffset 300, an inner top of
            // -150 gives 0.5 and hides the switch, while -300 gives 1 and shows it.
            float offset = -(float) headerView.getInnerView().getTop() / headerOffset;
            if (offset >= 1) {
                postTypeSwithView.setVisibility(View.VISIBLE);
            } else {
                postTypeSwithView.setVisibility(View.GONE);
            }
        }
    }

    private void getBannerList(final int pn, int rn) {
        PostBannerRequest bannerRequest = new PostBannerRequest();
        if (Config.isLogin(mContext)) {
            bannerRequest.addPostParam("DUID", Config.getUserToken(mContext));
        }
        getBaseActivity().netUtil.AsyncString(bannerRequest, new StringRequestCallBack() {
            // Created once per request, so each banner response fills a fresh list.
            ArrayList<HomeBannerModel> banner = new ArrayList<HomeBannerModel>();

            @Override
            public void parseJson(JSONObject jsonObject, boolean isFromCache) throws Exception {
                super.parseJson(jsonObject, isFromCache);
                JSONArray bannerList = jsonObject.optJSONArray(DogConstans.JSON_KEY_DATA);
                banner.clear();
                // Clearing the posts here, before the post request, is what resets the feed on a
                // refresh.
                postNewModelList.clear();
                if (bannerList != null) {
                    // A response without a banner array leaves the previous static model unchanged
                    // and adds no header.
                    bannerListModel = new BannerModelList();
                    for (int i = 0; i < bannerList.length(); i++) {
                        HomeBannerModel item = new HomeBannerModel(bannerList.optJSONObject(i));
                        banner.add(item);
                    }
                    bannerListModel.bannerModels = banner;
                    // Keeps the type the header's switch displays in step with the current
                    // posttype.
                    bannerListModel.postType = posttype;
                    if (pn == 0) {
                        postNewModelList.add(0, bannerListModel);
                    }
                }
            }

            @Override
            public void updateUI(String response, boolean isFromCache) {
                // Posts are requested only after banners succeed; a banner failure ends the
                // refresh without loading posts.
                getPostList(pn, 10, posttype);
                postTypeSwithView.isLoading = true;
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                // Uses the shared mOffset rather than pn to decide whether a top refresh is in
                // progress that must be stopped.
                if (mOffset == 0) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });


    }

    @Subscribe
    public void setUpPostTypeEvent(PostTypeUpdateEvent event) {
        showProgress();
        posttype = event.postType;
        mOffset = 0;
        postTypeSwithView.setSwitch(posttype);
        // Reuses the cached banners instead of requesting them again, so the header remains while
        // posts reload.
        if (bannerListModel != null) {
            postNewModelList.clear();
            bannerListModel.postType = posttype;
            postNewModelList.add(0, bannerListModel);
        }
        // Always reloads from offset 0, and the pn == 0 path then scrolls to the top.
        getPostList(0, 10, posttype);
        postTypeSwithView.isLoading = true;
    }


}
