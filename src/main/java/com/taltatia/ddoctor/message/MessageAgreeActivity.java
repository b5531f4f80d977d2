/*
 * Shows a paged list of the likes the user has received, loaded ten at a time through
 * MessageAgreeRequest into MessageAgreeListAdapter inside a PullRefreshLayout. Pulling down calls
 * getList(true), which restarts from offset 0. Reaching the bottom calls getList(false), which
 * continues from the offset the server last returned. Each call's callback turns data.list into
 * AgreeMessageModel objects and passes them, with hasMore, to the adapter. nothingView is shown
 * when the first page is empty.
 */
package com.taltatia.ddoctor.message;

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
import com.taltatia.ddoctor.message.model.AgreeMessageModel;
import com.taltatia.ddoctor.message.request.MessageAgreeRequest;
import com.taltatia.ddoctor.utils.DogConstans;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageAgreeActivity extends BaseActivity {

    private PullRefreshLayout mSwipeRefreshLayout;

    private MessageAgreeListAdapter mMessageAgreeListAdapter;

    /**
     * Taken from the last response, and false when the key is absent.
     */
    private boolean hasMore;
    private View nothingView;

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_list);

        BaseTitleBar baseTitleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        baseTitleBar.setTitle("我收到的赞");

        nothingView=findViewById(R.id.nothing_view);

        mSwipeRefreshLayout = (PullRefreshLayout) findViewById(R.id.listview);
        mSwipeRefreshLayout.setPreLoad(PullRefreshLayout.PRELOAD);
        mSwipeRefreshLayout.setOnVerticalRefreshListener(mIVerticalRefreshListener);

        mMessageAgreeListAdapter = new MessageAgreeListAdapter(this);
        mSwipeRefreshLayout.setAdapter(mMessageAgreeListAdapter);


        // The progress indicator stays until the first result or an error.
        showProgress();
        getList(true);

    }

    private void getList(final boolean fromTop) {

        final MessageAgreeRequest mMessageAgreeRequest = new MessageAgreeRequest();
        // A top load restarts from the first item. Otherwise the offset saved from the previous
        // response is sent.
        if (fromTop) {
            mOffset = 0;
        }
        mMessageAgreeRequest.addPostParam("offset", "" + mOffset);
        mMessageAgreeRequest.addPostParam("limit", "10");
        mMessageAgreeRequest.addPostParam("DUID", Config.getUserToken(this));
        netUtil.AsyncString(mMessageAgreeRequest, new StringRequestCallBack() {

            // Each request gets a new list, so each page's items reach the adapter on their own.
            // fromTop is passed along with them.
            ArrayList<Object> arrayList = new ArrayList<>();

            @Override
            public void parseJson(JSONObject json, boolean isCache) throws Exception {
                super.parseJson(json, isCache);

                JSONObject mData = json.optJSONObject(DogConstans.JSON_KEY_DATA);
                hasMore = mData.optBoolean("hasMore", false);
                // The next offset comes from the server, not from a local count.
                mOffset = mData.optInt("offset");
                JSONArray listJs = mData.optJSONArray("list");
                AgreeMessageModel mAgreeMessageModel;
                // A response without a list gives an empty page.
                if (listJs != null) {
                    for (int i = 0; i < listJs.length(); i++) {
                        mAgreeMessageModel = new AgreeMessageModel(listJs.getJSONObject(i));
                        arrayList.add(mAgreeMessageModel);
                    }
                }
            }

            @Override
            public void updateUI(String result, boolean isCache) {
                super.updateUI(result, isCache);

                mMessageAgreeListAdapter.updateUI(fromTop, hasMore, mSwipeRefreshLayout, arrayList);
                // The placeholder appears only for an empty first page. Any later page, even a
                // short one, hides it.
                if (fromTop && arrayList.size() == 0) {
                    nothingView.setVisibility(View.VISIBLE);
                } else {
                    nothingView.setVisibility(View.GONE);
                }
                hideProgress();
            }

            @Override
            public void onError(VolleyError error) {
                // On failure only the progress indicator is hidden, and the rows already shown
                // stay.
                super.onError(error);
                hideProgress();
            }
        });

    }

    /**
     * Maps pull-down to a fresh first page and reaching the bottom to the next page.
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

        // The no-more and scroll callbacks do nothing.
        @Override
        public void onNoMoreLoad(boolean isDatas) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    };

}
