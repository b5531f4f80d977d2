/*
 * Shows a user's picture topics in a pull-to-refresh list, loaded from the server ten at a time.
 * initView reads the target user id from the intent and compares it with the logged-in user to
 * pick the adapter variant and title, then loads the first page. The refresh listener either
 * reloads from the top or appends the next page. Each parsed response writes the paging cursor,
 * maxtime and mOffset, and the next bottom load sends it back. Between onCreate and onDestroy the
 * activity listens on the event bus, so a topic deleted from a card is removed from the adapter.
 */
package com.taltatia.ddoctor.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.widget.refreshlayout.IVerticalRefreshListener;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.event.TopicModelUpdateEvent;
import com.taltatia.ddoctor.topic.model.TopicModel;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyCutePicActivity extends BaseActivity {
    /**
     * A top pull restarts at offset zero, and a bottom load continues from the stored cursor. The
     * no-more and scroll callbacks do nothing.
     */
    private IVerticalRefreshListener mIVerticalRefreshListener =
            new IVerticalRefreshListener() {
                @Override
                public void onTopLoad() {
                    getList(true);
                }

                @Override
                public void onBottomLoad() {
                    getList(false);
                }

                @Override
                public void onNoMoreLoad(boolean isInited) {

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                }
            };
    private MyCutePicListRecyclerAdapter mMyCutePicListRecyclerAdapter;
    private PullRefreshLayout mSwipeRefreshLayout;
    /**
     * Stays -1 when there is no intent or no extra, and is then sent as-is in the uid parameter.
     */
    private long seeuid = -1;
    /**
     * Cursor supplied by the server. Every parsed response overwrites it, but only bottom loads
     * send it.
     */
    private long maxtime;
    private View mNoThingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister in onDestroy; without it the bus would keep delivering events
        // to a destroyed activity.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(TopicModelUpdateEvent event) {
        // Posted after a card's delete succeeds, and drops that topic from the list. This relies
        // on initView having already created the adapter.
        mMyCutePicListRecyclerAdapter.remove(event.topicModel);
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.my_cutepic_list_activity);
        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        mNoThingView = findViewById(R.id.panel_kongyemian);

        Intent intent = getIntent();

        if (null != intent) {
            seeuid = intent.getLongExtra("seeuid", -1);
        }

        // Only the logged-in user's own id gets the one-argument adapter. Any other id, including
        // -1, gets the adapter built with false.
        if (seeuid == Config.getUserId(this)) {
            mMyCutePicListRecyclerAdapter = new MyCutePicListRecyclerAdapter(this);
            titleView.setTitle("我的萌图");
        } else {
            mMyCutePicListRecyclerAdapter = new MyCutePicListRecyclerAdapter(this, false);
            titleView.setTitle("Ta的萌图");
        }

        mSwipeRefreshLayout = (PullRefreshLayout) findViewById(R.id.listview);
        mSwipeRefreshLayout.setPreLoad(PullRefreshLayout.PRELOAD);

        mSwipeRefreshLayout.setOnVerticalRefreshListener(mIVerticalRefreshListener);

        mSwipeRefreshLayout.setAdapter(mMyCutePicListRecyclerAdapter);

        // The progress shown here is hidden by either updateUI or onError of the request below.
        showProgress();
        getList(true);
    }

    private void getList(final boolean fromTop) {
        MyCutePicListRequest mMyCutePicListRequest = new MyCutePicListRequest();

        mMyCutePicListRequest.addPostParam("limit", "10");
        mMyCutePicListRequest.addPostParam("uid", seeuid + "");

        // Example: after a response with maxtime 1500 and offset 10, a bottom load posts
        // maxtime=1500 and offset=10, while a top load posts only offset=0.
        if (!fromTop) {
            mMyCutePicListRequest.addPostParam("maxtime", maxtime + "");
            mMyCutePicListRequest.addPostParam("offset", mOffset + "");
        } else {
            mMyCutePicListRequest.addPostParam("offset", "0");
        }

        netUtil.AsyncString(mMyCutePicListRequest, new StringRequestCallBack() {
            // Created fresh for each request, so a callback only holds the items of its own page.
            boolean mHasMore;
            ArrayList<Object> arrayList = new ArrayList<>();

            @Override
            public void parseJson(JSONObject jsonObject, boolean fromCache) throws Exception {
                super.parseJson(jsonObject, fromCache);

                JSONArray jsonArray = jsonObject.optJSONObject("data").optJSONArray("list");
                // The org.json opt getters return 0 or false for missing fields, so a response
                // without hasMore is treated as the last page.
                maxtime = jsonObject.optJSONObject("data").optLong("maxtime");
                mOffset = jsonObject.optJSONObject("data").optInt("offset");
                mHasMore = jsonObject.optJSONObject("data")
                        .optBoolean("hasMore");

                if (fromTop) {
                    arrayList.clear();
                }

                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    TopicModel topicModel = new TopicModel(jsonArray.optJSONObject(i));
                    arrayList.add(topicModel);
                }

            }

            @Override
            public void updateUI(String response, boolean fromCache) {
                super.updateUI(response, fromCache);

                // The adapter is given fromTop to replace or append, and mHasMore to control
                // further bottom loading on the refresh layout.
                mMyCutePicListRecyclerAdapter.updateUI(fromTop, mHasMore, mSwipeRefreshLayout, arrayList);

                // The empty-page placeholder is shown only when a top load returns nothing.
                // Nothing in this class hides it again.
                if (fromTop && arrayList.size() == 0) {
                    mNoThingView.setVisibility(View.VISIBLE);
                }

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
