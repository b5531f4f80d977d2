/*
 * Shows the discovery tab. A header holds a banner carousel and three shortcut buttons, and a grid
 * of topics sits below it, all filled from one post to the recent-activity endpoint. initView
 * builds the header and seeds the grid with six blank topics, then either requests data when
 * online or adds a no-network image footer instead. onResponse fills the banner URLs and replaces
 * the grid data. The first load, pull-to-refresh and login-status events received over EventBus
 * all go through request. Banner taps are routed by the banner's type and acurl, and taps on
 * banners and on the first six grid cells log analytics events.
 */
package com.taltatia.ddoctor.find;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.activity.TopicDetailsListActivity;
import com.taltatia.ddoctor.adapter.LineGridViewAdapter;
import com.taltatia.ddoctor.event.LoginStatusChangeEvent;
import com.taltatia.ddoctor.fragment.BaseFragment;
import com.taltatia.ddoctor.health.CouponWebActivity;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.FindFragmentModel;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.topic.ui.TopicDetailActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.PreferenceUtil;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.LineGridView;
import com.taltatia.ddoctor.view.convenientbanner.ConvenientBanner;
import com.taltatia.ddoctor.view.convenientbanner.holder.CBViewHolderCreator;
import com.taltatia.ddoctor.view.convenientbanner.holder.NetworkImageHolderView;
import com.taltatia.ddoctor.view.convenientbanner.listener.OnItemClickListener;
import com.taltatia.ddoctor.view.widget.CustomSwipeToRefresh;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.taltatia.ddoctor.xiaoQ.ScanBleDeviceActivity;
import com.taltatia.ddoctor.xiaoQ.XiaoQHomeActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The fragment is its own listener for refresh, the network result and error, grid taps, banner
 * taps and header button clicks.
 */
public class FindFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, Response.Listener<FindFragmentModel>, Response.ErrorListener, AdapterView.OnItemClickListener, OnItemClickListener, View.OnClickListener {
    private Context mContext;
    private LineGridView mGridView;
    private CustomSwipeToRefresh mRefreshLayout;
    private LineGridViewAdapter mGridAdapter;
    private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();
    private ImageView noNetView;
    private List<FindFragmentModel.findBanner> mBannerList;
    /**
     * Holds six empty topics that fill the grid as placeholders until real data arrives.
     */
    private ArrayList<FindFragmentModel.TopicData> downlist;
    private View mHeaderView;
    private ConvenientBanner mConvenientBanner;
    /**
     * This list is reused across responses and cleared only when a response brings banners, so
     * otherwise the previous URLs stay on screen.
     */
    private List<String> mBannerUrlList = new ArrayList<String>();
    private List<FindFragmentModel.TopicData> mTopicList;
    private View line;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_find;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitleViewIcon(R.drawable.panel_up_faxian);
        mContext = getActivity();
        mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.fragment_find_hearder, null);
        mConvenientBanner = (ConvenientBanner) mHeaderView.findViewById(R.id.convenient_banner);
        mConvenientBanner.setOnItemClickListener(this);

        mHeaderView.findViewById(R.id.btn_mall).setOnClickListener(this);
        mHeaderView.findViewById(R.id.btn_dogtrace).setOnClickListener(this);
        mHeaderView.findViewById(R.id.btn_donate).setOnClickListener(this);
        line = mHeaderView.findViewById(R.id.line_gridtop);
        mRefreshLayout = (CustomSwipeToRefresh) mContentView.findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);
        mGridView = (LineGridView) mContentView.findViewById(R.id.find_headergrid_view);
        mGridAdapter = new LineGridViewAdapter(mContext);
        downlist = new ArrayList<FindFragmentModel.TopicData>();
        mGridView.addHeaderView(mHeaderView);

        noNetView = new ImageView(mContext);
        noNetView.setImageResource(R.drawable.loading_duanwang);
        for (int i = 0; i < 6; i++) {
            downlist.add(new FindFragmentModel.TopicData());
        }
        // When offline, no request is made and the grid gets no data, so only the header and the
        // no-network footer show until a refresh succeeds.
        if (Utils.isNetworkConnected(mContext)) {
            mGridAdapter.setData(downlist);
            line.setVisibility(View.VISIBLE);
            request();
        } else {
            line.setVisibility(View.GONE);
            mGridView.addFooterView(noNetView);
        }

        mGridView.setAdapter(mGridAdapter);
        mGridView.setOnItemClickListener(this);

        // Registration here is paired with unregister in onDestroy, and it lets login changes
        // trigger a reload.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks that Utils.isFastClick reports as rapid repeats are ignored.
        if (!Utils.isFastClick()) {
            switch (v.getId()) {
                case R.id.btn_mall:
                    // With no saved device address the user is sent to scan for a device,
                    // otherwise to the device home screen. Both targets require login.
                    String address = PreferenceUtil.getString(mContext, "xiao_Q_address", "");
                    if ("".equals(address)) {
                        handleClick(ScanBleDeviceActivity.class, true, null);
                    } else {
                        handleClick(XiaoQHomeActivity.class, true, null);
                    }
                    break;
                case R.id.btn_dogtrace:
                    // This cast assumes the fragment is hosted by MainActivity.
                    MainActivity main = (MainActivity) getActivity();
                    main.openDogTrace();
                    break;
                case R.id.btn_donate:
                    handleClick(IFAWActivity.class, true, null);
                    MobclickAgent.onEvent(mContext, "event_diacovery_ifaw");
                    break;
            }
        }
    }

    /**
     * When login is required and the user is logged out, a toast is shown and the same intent,
     * extras included, opens LoginActivity instead of cls.
     */
    private void handleClick(Class<?> cls, boolean needLogin, Bundle parameters) {
        Intent intent = new Intent();
        if (parameters != null) {
            intent.putExtras(parameters);
        }
        if (!needLogin) {
            intent.setClass(mContext, cls);
            startActivity(intent);
        } else {
            if (!Config.isLogin(mContext)) {
                Utils.showToast(mContext, R.string.login_guide_tip);
                intent.setClass(mContext, LoginActivity.class);
                startActivity(intent);
            } else {
                intent.setClass(mContext, cls);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On failure only the spinner stops, so the placeholders or the previous content stay
        // visible.
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onResponse(FindFragmentModel response) {
        if (response != null && response.data != null) {
            mRefreshLayout.setRefreshing(false);

            if (response.data.activity != null && response.data.activity.size() > 0) {
                mBannerList = response.data.activity;
                mBannerUrlList.clear();
                for (int i = 0; i < mBannerList.size(); i++) {
                    mBannerUrlList.add(mBannerList.get(i).picurl);
                }
            }
            // Pages are reset on every response that has data, even one without banners, and then
            // they reuse the URLs kept from earlier.
            mConvenientBanner.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
                @Override
                public NetworkImageHolderView createHolder() {
                    return new NetworkImageHolderView();
                }
            }, mBannerUrlList).setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused});
            // With zero or one banner, swiping and looping are turned off.
            if (mBannerUrlList.size() <= 1) {
                mConvenientBanner.setManualPageable(false);//设置不能手动影响
                mConvenientBanner.setCanLoop(false);//设置是否可以循环播放

            }

            // An empty or missing topic list leaves the grid as it was, placeholders included.
            if (response.data.topics != null && response.data.topics.size() > 0) {
                mTopicList = response.data.topics;
                mGridAdapter.clear();
                mGridAdapter.setData(mTopicList);
            }
        }
        noNetView.setVisibility(View.GONE);
    }

    @Override
    public void request() {
        Map<String, String> params = new HashMap<String, String>();
        // The token is sent only for logged-in users, so logged-out users get the anonymous feed.
        if (Config.isLogin(getActivity())) {
            params.put("DUID", "" + Config.getUserToken(getActivity()));
        }
        NetworkRequest.post("http://app.example/app/v2/recentactivity", params, FindFragmentModel.class, this, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner auto-advances every 4000 ms while the fragment is resumed and stops in
        // onPause.
        mConvenientBanner.startTurning(4000);
    }

    @Override
    public void onPause() {
        super.onPause();
        mConvenientBanner.stopTurning();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A login change reloads the feed so the DUID parameter matches the new state.
     */
    @Subscribe
    public void onEvent(LoginStatusChangeEvent event) {
        request();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // mTopicList stays null until a response brings topics, so tapping a placeholder opens
        // nothing but is still logged.
        if (mTopicList != null) {
            Intent it = new Intent();
            it.putExtra("topic_id", String.valueOf(mTopicList.get(position).id));
            it.setClass(mContext, TopicDetailsListActivity.class);
            mContext.startActivity(it);
        }

        if (position == 0) {
            MobclickAgent.onEvent(mContext, "event_zhuanti_1");
        } else if (position == 1) {
            MobclickAgent.onEvent(mContext, "event_zhuanti_2");
        } else if (position == 2) {
            MobclickAgent.onEvent(mContext, "event_zhuanti_3");
        } else if (position == 3) {
            MobclickAgent.onEvent(mContext, "event_zhuanti_4");
        } else if (position == 4) {
            MobclickAgent.onEvent(mContext, "event_zhuanti_5");
        } else if (position == 5) {
            MobclickAgent.onEvent(mContext, "event_zhuanti_6");
        }

    }

    @Override
    public void onItemClick(int position) {
        // mBannerList is assigned only from a response with a non-empty banner list.
        FindFragmentModel.findBanner data = mBannerList.get(position);
        Intent it = new Intent();
        if (data.type.equals("web")) {
            it.putExtra("url", data.acurl);
            it.putExtra("name", data.acname);
            it.setClass(mContext, CouponWebActivity.class);
        } else if (data.type.equals("local")) {
            // The branches are checked in order: "walk" must match exactly, while the others only
            // need to contain their keyword. An acurl containing both "post" and "topic" therefore
            // opens a post.
            if (data.acurl.equals("walk")) {
                Bundle b = new Bundle();
                // The value 600 is handed to MainActivity under tab_index.
                b.putInt("tab_index", 600);
                it.putExtras(b);
                it.setClass(mContext, MainActivity.class);
            } else if (data.acurl.contains("post")) {
                // The first five characters are dropped and the rest is parsed as a long, so the
                // id must begin at index 5. A non-numeric rest throws NumberFormatException.
                it.putExtra("post_id", Long.parseLong(data.acurl.substring(5, data.acurl.length())));
                it.setClass(mContext, PostDetailActivity.class);
            } else if (data.acurl.contains("ifaw")) {
                //需要判断用户是否登陆
                if (!Config.isLogin(mContext)) {
                    Utils.showToast(mContext, R.string.login_guide_tip);
                    it.setClass(mContext, LoginActivity.class);
                } else {
                    it.setClass(mContext, IFAWActivity.class);
                }
            } else if (data.acurl.contains("topic")) {
                // The first six characters are dropped, and the remainder is passed on as the
                // topic id string.
                String tid = data.acurl.substring(6, data.acurl.length());
                it.setClass(mContext, TopicDetailActivity.class);
                it.putExtra("BUNDLE_TID", tid);
            }
        }
        // A type or acurl that matches no branch leaves the intent without a target, so nothing
        // starts, but the banner event is still logged.
        if (it.getComponent() != null) {
            mContext.startActivity(it);
        }
        MobclickAgent.onEvent(mContext, "event_discovery_banner");
    }

    @Override
    public void onRefresh() {
        // A refresh while offline just stops the spinner. When online, the footer image is hidden
        // and the divider is shown before reloading.
        if (Utils.isNetworkConnected(mContext)) {
            mRefreshLayout.setRefreshing(true);
            noNetView.setVisibility(View.GONE);
            line.setVisibility(View.VISIBLE);
            request();
        } else {
            mRefreshLayout.setRefreshing(false);
        }
    }
}
