/*
 * Shows a paged list of all topics inside a pull-to-refresh list. Pulling at the top reloads from
 * offset 0. Reaching the bottom asks for the next page, using the maxtime and offset cursor saved
 * from the previous response. Each response is parsed into TopicTopModel items, which are handed
 * to the adapter with fromTop and hasMore so it can decide how to apply them.
 */
package com.taltatia.ddoctor.topic.ui;

import android.support.v7.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.widget.refreshlayout.IVerticalRefreshListener;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.topic.model.TopicTopModel;
import com.taltatia.ddoctor.topic.request.AllTopicListRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AllTopicActivity extends BaseActivity {

    private AllTopicListRecyclerAdapter mAllTopicListRecyclerAdapter;
    private PullRefreshLayout mSwipeRefreshLayout;
    /**
     * Paging cursor taken from data.maxtime of the most recent response. Top loads also overwrite
     * it, but only bottom loads send it back.
     */
    private long maxtime;
    /**
     * Only the top and bottom load callbacks act: a top load refreshes the list and a bottom load
     * continues it.
     */
    private IVerticalRefreshListener mIVerticalRefreshListener = new IVerticalRefreshListener() {


        @Override
        public void onTopLoad() {
            getList(true);
        }

        @Override
        public void onBottomLoad() {
            getList(false);
        }

        @Override
        public void onScrollStateChanged(RecyclerView mRecyclerView, int newState) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }

        @Override
        public void onNoMoreLoad(boolean v) {

        }
    };

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.alltopic_list_activity);
        BaseTitleBar title_bar = (BaseTitleBar) findViewById(R.id.title_bar);
        title_bar.setTitle("全部话题");
        mSwipeRefreshLayout = (PullRefreshLayout) findViewById(R.id.listview);
        mSwipeRefreshLayout.setPreLoad(PullRefreshLayout.PRELOAD);
        mSwipeRefreshLayout.setOnVerticalRefreshListener(mIVerticalRefreshListener);
        mAllTopicListRecyclerAdapter = new AllTopicListRecyclerAdapter(this);
        mSwipeRefreshLayout.setAdapter(mAllTopicListRecyclerAdapter);
        // The spinner shown here is hidden by whichever of updateUI or onError runs for this first
        // request.
        showProgress();
        getList(true);
    }

    private void getList(final boolean fromTop) {
        AllTopicListRequest mAllTopicListRequest = new AllTopicListRequest();
        mAllTopicListRequest.addPostParam("limit", "10");
        // A bottom load sends the cursor pair (maxtime and offset) from the last response, while a
        // refresh starts at offset 0 without maxtime. Each page asks for 10 items.
        if (!fromTop) {
            mAllTopicListRequest.addPostParam("maxtime", "" + maxtime);
            mAllTopicListRequest.addPostParam("offset", "" + mOffset);
        } else {
            mAllTopicListRequest.addPostParam("offset", "0");
        }
        netUtil.AsyncString(mAllTopicListRequest, new StringRequestCallBack() {
            // A new callback is created for each request, so hasMore and the item list belong to
            // one response and never mix pages.
            boolean mHasMore;
            ArrayList<TopicTopModel> arrayList = new ArrayList<>();

            @Override
            public void parseJson(JSONObject jsonObject, boolean fromCache) throws Exception {
                super.parseJson(jsonObject, fromCache);

                // parseJson stores the cursor fields and fills arrayList, and updateUI then
                // delivers that list.
                JSONArray jsonArray = jsonObject.optJSONObject("data").optJSONArray("list");
                maxtime = jsonObject.optJSONObject("data").optLong("maxtime");
                mOffset = jsonObject.optJSONObject("data").optInt("offset");
                mHasMore = jsonObject.optJSONObject("data").optBoolean("hasMore");
                for (int i = 0; i < jsonArray.length(); i++) {
                    arrayList.add(new TopicTopModel(jsonArray.optJSONObject(i)));
                }
            }

            @Override
            public void updateUI(String response, boolean fromCache) {
                super.updateUI(response, fromCache);
                // fromTop is captured from getList, so the adapter knows whether this page came
                // from a refresh or a continuation.
                mAllTopicListRecyclerAdapter.updateUI(fromTop, mHasMore, mSwipeRefreshLayout, arrayList);
                hideProgress();
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                hideProgress();
            }
        });

    }

}
