/*
 * Shows a pull-to-refresh feed of picture posts whose rows come from the adapter's TopicModel
 * list. A refresh from the top fires two requests together. The banner request fills the shared
 * bannerListModel, and the list request rebuilds the rows, with a synthetic banner row first and
 * an optional topics row second. Bottom loads append pages using the maxtime and mOffset cursors
 * saved from the previous list response. EventBus events trigger a full refresh after a topic is
 * submitted, and patch the follow state of matching rows after a follow change.
 */
package com.taltatia.ddoctor.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseFragment;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseRecyclerAdapter;
import com.taltatia.ddoctor.base.widget.refreshlayout.IVerticalRefreshListener;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.home.model.HomeBannerModel;
import com.taltatia.ddoctor.topic.event.FollowUserEvent;
import com.taltatia.ddoctor.topic.event.TopicSubmitSuccessEvent;
import com.taltatia.ddoctor.topic.model.TopicModel;
import com.taltatia.ddoctor.topic.model.TopicTopModel;
import com.taltatia.ddoctor.utils.DogConstans;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShowPicFragment extends BaseFragment {


    private PullRefreshLayout mSwipeRefreshLayout;
    private ShowPicListRecyclerAdapter mShowPicListRecyclerAdapter;
    /**
     * Paging cursor copied from the last list response; it is sent only on bottom loads, never on
     * a refresh from the top.
     */
    private long maxtime;
    /**
     * Taken from the response's hasMore flag and passed to the adapter so it can decide whether
     * more pages exist.
     */
    private boolean mHasMore;
    /**
     * Shared by reference with the banner row built in getList, so it must be refilled in place
     * (clear/addAll) and never reassigned, or that row would keep showing the old list.
     */
    ArrayList<HomeBannerModel> bannerListModel = new ArrayList<>();

    public static ShowPicFragment newInstance() {
        ShowPicFragment fragment = new ShowPicFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with the unregister in onDestroy, so events are delivered
        // for the fragment's whole lifetime, including while its view is not shown.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.showpic_list_fragment;
    }

    /**
     * Scrolls the list to the first position with no offset.
     */
    public void gotoTop() {
        mSwipeRefreshLayout.scrollToPositionWithOffset(0, 0);
    }

    /**
     * Reloads from the top after a topic is submitted, doing the same work as a pull-down refresh.
     */
    @Subscribe
    public void TopicSubmitSuccessEvent(TopicSubmitSuccessEvent topicSubmitSuccessEvent) {
        mIVerticalRefreshListener.onTopLoad();
    }

    private IVerticalRefreshListener mIVerticalRefreshListener = new IVerticalRefreshListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }

        // Reloads the banner and the first page without reading cache but saving the results, so
        // the offline path in onRealResume has data to fall back on.
        @Override
        public void onTopLoad() {
            //scroll to top
            getBannerList(true, true, false);
            getList(true, true, false);
        }

        // Appends the next page; the cursors come from the previous list response.
        @Override
        public void onBottomLoad() {
            getList(false, false, false);
        }

        @Override
        public void onNoMoreLoad(boolean b) {
        }
    };

    @Override
    protected void initView() {
        mSwipeRefreshLayout = (PullRefreshLayout) findViewById(R.id.listview);
        // Preload setting: presumably lets the layout fire onBottomLoad before the last row is
        // reached.
        mSwipeRefreshLayout.setPreLoad(PullRefreshLayout.PRELOAD);
        mSwipeRefreshLayout.setOnVerticalRefreshListener(mIVerticalRefreshListener);
        mShowPicListRecyclerAdapter = new ShowPicListRecyclerAdapter(mContext);
        mSwipeRefreshLayout.setAdapter(mShowPicListRecyclerAdapter);
        // The spinner stays up until the first non-cached list response or an error arrives.
        showProgress();
    }

    @Subscribe
    public void setFollowUserEvent(final FollowUserEvent event) {
        // Walks the adapter items; update runs on each item for which equal returns true, so every
        // post by the followed user changes, not only the first.
        mShowPicListRecyclerAdapter.updateWithFilter(new BaseRecyclerAdapter.Filter<TopicModel>() {
            @Override
            public boolean equal(int index, TopicModel topicModel) {
                return topicModel.uid == event.uid;
            }

            @Override
            public void update(int index, TopicModel topicModel) {
                super.update(index, topicModel);
                // The follow flag is set after the base update; the row presumably redraws from
                // the new value.
                topicModel.hasfollow = event.hasfollow;
            }
        });
    }


    private boolean firstLoad = true;

    @Override
    protected void onRealResume() {
        super.onRealResume();
        //只有当第一次启动的时候才刷新，其它的时候就不刷新了
        if (firstLoad && mSwipeRefreshLayout != null) {
            firstLoad = false;
            mSwipeRefreshLayout.setRefreshing(true);
            if (Utils.isNetworkConnected(mContext)) {
                getBannerList(true, true, false);
                getList(true, true, false);
            } else {
                // With no network, both requests read from cache (readCache true) so the saved
                // feed can still be shown.
                getBannerList(true, true, true);
                getList(true, true, true);
            }
        }
    }

    /**
     * fromTop selects a refresh (offset 0) or an appended page; saveCache and readCache are handed
     * straight to AsyncString's caching flags.
     */
    private void getList(boolean fromTop, boolean saveCache, boolean readCache) {
        ShowPicListRequest answerListRequest = new ShowPicListRequest();
        answerListRequest.addPostParam("DUID", Config.getUserToken(mContext));
        answerListRequest.addPostParam("limit", "10");
        if (!fromTop) {
            answerListRequest.addPostParam("maxtime", maxtime + "");
            // Example: if the last response held offset 10, this request sends offset 10 together
            // with that maxtime.
            answerListRequest.addPostParam("offset", mOffset + "");
        } else {
            answerListRequest.addPostParam("offset", "0");
        }
        getBaseActivity().netUtil.AsyncString(answerListRequest, new StringRequestCallBack() {
            // The parsed rows are buffered on the callback and passed to the adapter in updateUI.
            ArrayList<TopicModel> topicModels = new ArrayList<>();

            @Override
            public void parseJson(JSONObject jsonObject, boolean cache) throws Exception {
                super.parseJson(jsonObject, cache);
                JSONArray dataObj = jsonObject.optJSONObject("data").optJSONArray("list");
                // The cursors are overwritten on every parse, cached ones included.
                maxtime = jsonObject.optJSONObject("data").optLong("maxtime");
                mOffset = jsonObject.optJSONObject("data").optInt("offset");
                mHasMore = jsonObject.optJSONObject("data").optBoolean("hasMore");
                // Only a top refresh prepends the synthetic rows: row 0 carries the banner list,
                // and row 1 carries the topics, but only when the response has a topics array.
                if (fromTop) {
                    TopicModel item0 = new TopicModel();
                    item0.homeBannerModelList = bannerListModel;
                    topicModels.add(item0);
                    JSONArray topicJsonArray = jsonObject.optJSONObject("data").optJSONArray("topics");
                    if (topicJsonArray != null) {
                        ArrayList<TopicTopModel> tampArray = new ArrayList<>();
                        for (int i = 0; i < topicJsonArray.length(); i++) {
                            JSONObject tamp = topicJsonArray.optJSONObject(i);
                            TopicTopModel item = new TopicTopModel(tamp);
                            tampArray.add(item);
                        }
                        TopicModel item1 = new TopicModel();
                        item1.topicTopModelList = tampArray;
                        topicModels.add(item1);
                    }
                }
                // A list of 10 on a top refresh with topics gives 12 rows: banner, topics, then 10
                // posts.
                int size = dataObj.length();
                for (int i = 0; i < size; i++) {
                    JSONObject imgObj = dataObj.optJSONObject(i);
                    TopicModel topicModel = new TopicModel(imgObj);
                    topicModels.add(topicModel);
                }
            }

            @Override
            public void updateUI(String strRet, boolean cache) {
                super.updateUI(strRet, cache);
                mShowPicListRecyclerAdapter.updateUI(fromTop, mHasMore, mSwipeRefreshLayout, topicModels);
                // A cached delivery can be followed by the network one, so the spinner waits for
                // real data.
                if (!cache) {
                    hideProgress();
                }
            }

            @Override
            public void onError(VolleyError ex) {
                super.onError(ex);
                hideProgress();
            }
        }, false, saveCache, readCache);
    }

    /**
     * The token is sent only when logged in, so logged-out users still get banners.
     */
    private void getBannerList(boolean fromTop, boolean saveCache, boolean readCache) {
        ShowpicBannerRequest questionListRequest = new ShowpicBannerRequest();
        if (Config.isLogin(mContext)) {
            questionListRequest.addPostParam("DUID", Config.getUserToken(mContext));
        }
        getBaseActivity().netUtil.AsyncString(questionListRequest, new StringRequestCallBack() {
            ArrayList<HomeBannerModel> arrayList = new ArrayList<>();

            @Override
            public void parseJson(JSONObject jsonObject, boolean cache) throws Exception {
                super.parseJson(jsonObject, cache);
                // A missing activity array leaves the list empty, which clears the banners in
                // updateUI.
                JSONArray jsonArray = jsonObject.optJSONObject(DogConstans.JSON_KEY_DATA).optJSONArray("activity");
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        HomeBannerModel item = new HomeBannerModel(jsonArray.optJSONObject(i));
                        arrayList.add(item);
                    }
                }
            }


            @Override
            public void updateUI(String strRet, boolean cache) {
                // Row 0 holds this same list, so refilling it and notifying position 0 updates the
                // banner row whether the list response arrives before or after this one.
                bannerListModel.clear();
                bannerListModel.addAll(arrayList);
                mShowPicListRecyclerAdapter.notifyItemChanged(0);
            }
        }, false, saveCache, readCache);
    }
}
