/*
 * Hosts the home screen: a tab bar linked to a paged view, plus a search icon. It subscribes to
 * the default EventBus from onCreate until onDestroy. A login event shows or hides the static
 * mSanjiao view according to the user's role. A user-info event posts the push user id to the
 * server. Tab clicks on index 0 or 1 call gotoTop on the matching page fragment, and the search
 * icon opens SearchActivity after logging an analytics event.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.activity.SearchActivity;
import com.taltatia.ddoctor.adapter.HomePagerAdaper;
import com.taltatia.ddoctor.base.widget.PDViewPager;
import com.taltatia.ddoctor.event.LoginStatusChangeEvent;
import com.taltatia.ddoctor.event.UserInfoChangeEvent;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.OnTabClickedListener;
import com.taltatia.ddoctor.view.widget.NavTabView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragmentNew extends Fragment
        implements View.OnClickListener, OnTabClickedListener {
    private RelativeLayout mTabLinerLayout;
    private LayoutInflater mInflater;
    private Context mContext;

    private HomePagerAdaper navViewPagerAdaper;
    private NavTabView mTabGroupView;
    private PDViewPager mViewPager;
    private boolean isLogin;

    /**
     * Static, so the value loaded here is shared across instances and replaced on each login
     * event.
     */
    protected static UserInfo userInfo;

    /**
     * Static and public. It must be assigned before a LoginStatusChangeEvent arrives, because the
     * login handler dereferences it without a null check.
     */
    public static ImageView mSanjiao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        mContext = getActivity();

        userInfo = Config.getUserInfo(mContext);
        // A logged-in state with no stored user info only triggers a toast; the fragment continues
        // to load.
        if (Config.isLogin(mContext) && userInfo == null) {
            Utils.showToast(mContext, R.string.user_info_lose);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_fragment, container, false);
        mInflater = inflater;
        mTabGroupView = (NavTabView) view.findViewById(R.id.main_nav);
        mTabGroupView.setTabListener(this);
        mViewPager = (PDViewPager) view.findViewById(R.id.view_pager);

        view.findViewById(R.id.icon_search).setOnClickListener(this);

        mViewPager.setOffscreenPageLimit(2); // 当前页左右各保留两页
        // The adapter is created once and reused when the view is recreated, so the pager gets the
        // same adapter and its fragments again.
        if (navViewPagerAdaper == null) {
            navViewPagerAdaper = new HomePagerAdaper(getActivity()
                    .getSupportFragmentManager());
        }
        mViewPager.setAdapter(navViewPagerAdaper);
        mTabGroupView.setViewPager(mViewPager);
        return view;
    }

    @Subscribe
    public void onEvent(LoginStatusChangeEvent event) {
        isLogin = event.isLogin();
        if (isLogin) {
            userInfo = Config.getUserInfo(mContext);
            // The view is shown only for a logged-in user whose stored role is 1, and it is hidden
            // in every other case, including missing user info.
            if (userInfo != null && userInfo.role == 1) {
                mSanjiao.setVisibility(View.VISIBLE);
            } else {
                mSanjiao.setVisibility(View.GONE);
            }
        } else {
            mSanjiao.setVisibility(View.GONE);
        }
    }

    @Subscribe
    public void onEvent(UserInfoChangeEvent event) {
        final Context context = getActivity();

        final String userId = Config.getPushUserId(context);

        // Sends only when the user is logged in and a push user id is stored.
        if (Config.isLogin(context) && !TextUtils.isEmpty(userId)) {
            sendUserId(context, userId);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Posts the user token as DUID, the push user id as token, and os "1". The send flag is set
     * only when the reply parses and errNo is 0. A missing errNo defaults to -1, and malformed
     * JSON or a network error leaves the flag unchanged.
     */
    private void sendUserId(final Context context, final String userId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(context));
        params.put("token", userId);
        params.put("os", String.valueOf(1));

        NetworkRequest.post("https://api.service.example/app/v1/token", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                final int code = new JSONObject(response)
                                        .optInt("errNo", -1);
                                if (code == 0) {
                                    Config.setPushIdSendFlag(context, true);
                                }
                            } catch (JSONException e) {
                                // Ignore
                            }
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Ignore
                    }
                });
    }

    @Override
    public void onClick(View v) {
        if (R.id.icon_search == v.getId()) {
            Intent intent = new Intent(mContext, SearchActivity.class);
            MobclickAgent.onEvent(mContext, "event_home_search");
            startActivity(intent);
        }
    }

    @Override
    public void onTabSelected(int index) {
        // Ignore
    }

    @Override
    public void onTabClicked(int index) {
        // Only indices 0 and 1 have an action; any other tab click does nothing.
        if (index == 0) {
            navViewPagerAdaper.getShowPicFragment().gotoTop();
        }
        if (index == 1) {
            navViewPagerAdaper.getPostFragment().gotoTop();
        }
    }
}
