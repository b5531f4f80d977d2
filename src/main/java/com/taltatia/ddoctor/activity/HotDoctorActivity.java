/*
 * Shows a paged list of experts fetched by POST, ten per page, with pull-to-refresh, load-more on
 * scroll and a tap that opens the expert's profile. onCreate wires the title bar's info dialog,
 * the refresh layout and the list, then sends the first request. mOffset, mLoading and mHasMore
 * are shared between the triggers and the callbacks. onRefresh and the scroll handler set or
 * advance the offset before calling request(). onResponse replaces the list for offset zero and
 * appends otherwise, and onErrorResponse steps the offset back one page.
 */
package com.taltatia.ddoctor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.adapter.HotDoctorListAdapter;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.ExpertInfo;
import com.taltatia.ddoctor.model.ExpertListBean;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HotDoctorActivity extends BaseActivity implements Response.Listener<ExpertListBean>, SwipeRefreshLayout.OnRefreshListener,
        Response.ErrorListener, AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Used both as the limit parameter and as the step by which mOffset moves forward on load-more
     * and back on error.
     */
    private final static int PAGE_SIZE = 10;
    private ListView mlistView;
    private HotDoctorListAdapter mListAdapter;
    private RelativeLayout footerview;
    private TextView footerviewTxt;
    private Dialog dialog;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Start index of the page being requested; it is only ever set to 0 or moved by PAGE_SIZE, so
     * it stays a multiple of ten.
     */
    private int mOffset = 0;
    /**
     * True from request() until either callback runs; the scroll handler checks it so a second
     * page is not requested while one is still pending.
     */
    private boolean mLoading = false;
    /**
     * Cleared at the start of every response and set again only when the page held items, so one
     * empty page stops load-more until a pull-to-refresh sets it back to true.
     */
    private boolean mHasMore = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout_10dp);
        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setTitle("本周热门榜");
        titleView.setRightIcon(R.drawable.icon_explain);
        titleView.setRightOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is built on each tap and kept in the field, so onClick can dismiss
                // it when its close button, routed to this activity, is pressed.
                dialog = new Dialog(HotDoctorActivity.this, R.style.cmmtdialog);
                View view = View.inflate(HotDoctorActivity.this, R.layout.hotdoctor_dialog_layout, null);
                view.findViewById(R.id.icon_btn_close).setOnClickListener(HotDoctorActivity.this);
                dialog.setContentView(view);
                dialog.show();
            }
        });
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setColorScheme(R.color.main_color, R.color.color2, R.color.color3, R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);
        // Inflated without a parent and hidden; the callbacks only change its visibility.
        footerview = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_footer_view, null);
        footerviewTxt = (TextView) footerview.findViewById(R.id.txtData);
        footerviewTxt.setText("正在加载...");
        footerview.setVisibility(View.INVISIBLE);
        mlistView = (ListView) findViewById(R.id.list_view);
        mListAdapter = new HotDoctorListAdapter(this);
        mlistView.setAdapter(mListAdapter);
        mlistView.setOnItemClickListener(this);
        mlistView.setOnScrollListener(this);
        showLoadingView();
        showProgress();
        request();
    }
    /**
     * Sends offset and limit with this activity as both success and error listener. The loading
     * view and refresh spinner are hidden as soon as the request is queued, before any reply
     * arrives.
     */
    private void request(){
        mLoading = true;
        Map<String, String> params = new HashMap<String, String>();
        params.put("offset", String.valueOf(mOffset));
        params.put("limit", String.valueOf(PAGE_SIZE));
        NetworkRequest.post("http://api.petcare.example/expert/v1/list", params, ExpertListBean.class, this, this);
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        mLoading = false;
        // Steps back over the page that failed so the next idle scroll asks for it again. For
        // example, a failed request at offset 20 leaves 10, and the next scroll moves it back to
        // 20. The guard keeps the first page at 0.
        if (mOffset > 0) {
            mOffset -= PAGE_SIZE;
        }
        hideProgress();
        footerview.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        // With the offset back at 0, onResponse clears the adapter before adding the fresh first
        // page.
        mOffset = 0;
        mHasMore = true;
        request();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.icon_btn_close:
                dialog.dismiss();
                break;
        }
    }

    @Override
    public void onResponse(ExpertListBean response) {
        mLoading = false;
        // Assumes the end of the list until a non-empty page proves otherwise; a null body, null
        // data or empty list all leave load-more off.
        mHasMore = false;
        if (response != null && response.data != null) {
            List<ExpertInfo> ExpertInfoList = response.data.expertlist;
            if (ExpertInfoList != null && ExpertInfoList.size() > 0) {
                // Only the first page replaces the contents; later pages are appended.
                if (mOffset == 0) {
                    mListAdapter.clear();
                }
                mListAdapter.addData(ExpertInfoList);
                mHasMore = true;
            }
        }
        mRefreshLayout.setRefreshing(false);
        hideProgress();
        hideLoadingView();
        footerview.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int state) {
        // Loads the next page when scrolling stops with the last row visible, nothing pending and
        // more data expected. With 20 rows, last visible position 19 equals getCount() - 1, so the
        // offset becomes 20.
        if (state == OnScrollListener.SCROLL_STATE_IDLE
                && absListView.getLastVisiblePosition() == absListView.getCount() - 1
                && !mLoading && mHasMore) {
            mOffset += PAGE_SIZE;
            request();
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each of the first three positions logs its own analytics event; later positions log
        // none.
        if (position == 0){
            MobclickAgent.onEvent(this, "event_hotdoctor_click_1");
        }else if (position == 1){
            MobclickAgent.onEvent(this, "event_hotdoctor_click_2");
        }else if (position == 2){
            MobclickAgent.onEvent(this, "event_hotdoctor_click_3");
        }
        // The profile screen receives the expert's uid under the "seeuid" extra.
        ExpertInfo item = mListAdapter.getItem(position);
        Intent it = new Intent();
        it.putExtra("seeuid",item.uid);
        it.setClass(this, UserInfoActivity.class);
        startActivity(it);
    }
}
