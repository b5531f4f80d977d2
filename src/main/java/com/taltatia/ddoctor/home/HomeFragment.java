/*
 * Builds a two-page home screen: a ViewPager fed by the nested QuestionPageAdapter, a tab strip
 * bound to it, a search icon, a message icon with an unread dot, and a triangle button whose popup
 * switches the first page's list between question types 99 and 100. The fragment registers with
 * EventBus in onCreate and unregisters in onDestroy. Login, user-info and reply events adjust the
 * adapter, the triangle button and the dot. The static fields userInfo, mSanjiao, newestLayout and
 * popupWindow are shared with the static adapter, and onDestroy clears them. Page start and end
 * are reported to the analytics agent on resume, pause and hide changes.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Analytics;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.activity.SearchActivity;
import com.taltatia.ddoctor.event.LoginStatusChangeEvent;
import com.taltatia.ddoctor.event.UserInfoChangeEvent;
import de.greenrobot.event.EventBus;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.message.MessageActivity;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.question.NewReplyEvent;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.OnTabClickedListener;
import com.taltatia.ddoctor.view.widget.NavTabView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements OnTabClickedListener, View.OnClickListener {
    private Context context;
    private RelativeLayout mTabLinerLayout;
    private NavTabView mTabGroupView;
    private QuestionPageAdapter mPageAdapter;
    private int mPageCount;
    private ViewPager mViewPager;
    private boolean isLogin;
    private TextView mTitleText;
    private RelativeLayout msg_container;
    private ImageView msg_icon;
    private ImageView msg_hint_dot;
    /**
     * Static because the static nested adapter reads it while building page 0 and has no reference
     * to the fragment; loaded in onCreate and reloaded on login.
     */
    protected static UserInfo userInfo;
    /**
     * Public static so the adapter can show or hide it when it builds page 0; assigned in
     * onCreateView and cleared in onDestroy.
     */
    public static ImageView mSanjiao;
    private LayoutInflater mInflater;
    /**
     * Built on the first triangle click and reused afterwards; static so the adapter's onClick can
     * dismiss it.
     */
    static PopupWindow popupWindow;
    /**
     * Popup width, 40% of the window width, also used to place the popup horizontally.
     */
    int width;


    /**
     * The list on page 0. It is replaced each time the adapter instantiates page 0, and the popup
     * buttons and login events call setQuestionType on it.
     */
    private static QuestionListView newestLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        context = getActivity();
        userInfo = Config.getUserInfo(context);
        // Position 0 is the question list and position 1 is the post list.
        mPageCount = 2;

        // Logged in but no stored user info: the user is warned and userInfo stays null, so the
        // adapter hides the triangle button on page 0.
        if (Config.isLogin(context) && userInfo == null) {
            Utils.showToast(context, R.string.user_info_lose);
        }
        // Created once per fragment instance, so each onCreateView reattaches the same adapter.
        mPageAdapter = new QuestionPageAdapter(getActivity(), mPageCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_diagnose, container, false);
        mInflater = inflater;
        mTabLinerLayout = (RelativeLayout) view.findViewById(R.id.home_tab_group);
        mTabGroupView = (NavTabView) view.findViewById(R.id.main_nav);
        // Must be assigned before the pager builds its pages, because instantiateItem sets its
        // visibility.
        mSanjiao = (ImageView) view.findViewById(R.id.btn_more_sanjiao);
        mSanjiao.setOnClickListener(this);

        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPageAdapter);
        // Page 1 always hides the triangle; returning to page 0 shows it only for a logged-in user
        // with role 1. When logged out this listener leaves visibility unchanged. Example: role 1,
        // swipe to page 1 gives GONE, swipe back gives VISIBLE.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (Config.isLogin(context)) {
                    if (position == 1) {
                        mSanjiao.setVisibility(View.GONE);
                    } else if (userInfo != null && userInfo.role == 1) {
                        mSanjiao.setVisibility(View.VISIBLE);

                    }
                }
            }
        });
        mViewPager.setCurrentItem(0);


        mTitleText = (TextView) view.findViewById(R.id.title_label);
        msg_container = (RelativeLayout) view.findViewById(R.id.msg_container);
        msg_icon = (ImageView) view.findViewById(R.id.msg_icon);
        view.findViewById(R.id.icon_search).setOnClickListener(this);
        msg_hint_dot = (ImageView) view.findViewById(R.id.msg_hint_dot);
        // The message area has its own listener, msgcl, while search and triangle clicks go to the
        // fragment's onClick.
        msg_container.setOnClickListener(msgcl);
        // Stays hidden until a NewReplyEvent arrives with a reply id other than -1.
        msg_hint_dot.setVisibility(View.GONE);

        // Lets the tab strip follow and drive the pager; onTabSelected also moves the pager to the
        // chosen index.
        mTabGroupView.setViewPager(mViewPager);
        return view;
    }

    @Override
    public void onTabSelected(int index) {
        mViewPager.setCurrentItem(index);
    }

    @Override
    public void onTabClicked(int index) {
    }

    /**
     * EventBus calls handlers by the onEvent method name. Setting the page count rebuilds both
     * pages, because the adapter returns POSITION_NONE. Both branches then reset page 0's list to
     * type 100.
     */
    public void onEvent(LoginStatusChangeEvent event) {
        isLogin = event.isLogin();
        if (isLogin) {
            mPageAdapter.setPageCount(2);
            mViewPager.setCurrentItem(0);
            userInfo = Config.getUserInfo(context);
            if (userInfo != null && userInfo.role == 1) {
                mSanjiao.setVisibility(View.VISIBLE);
            } else {
                mSanjiao.setVisibility(View.GONE);
            }

            newestLayout.setQuestionType(100);
        } else {
            mSanjiao.setVisibility(View.GONE);
            newestLayout.setQuestionType(100);
        }
    }

    /**
     * When logged in with a stored push user id, uploads that id, then rebuilds the pages.
     */
    public void onEvent(UserInfoChangeEvent event) {
        Context context = getActivity();
        String userId = Config.getPushUserId(context);
        if (Config.isLogin(context) && !TextUtils.isEmpty(userId)) {
            sendUserId(context, userId);
        }
        if (Config.isLogin(context)) {
            mPageAdapter.setPageCount(2);
        }
    }

    /**
     * EventBus runs this on the posting thread, so the view changes are posted to the UI queue. A
     * reply id of -1, as msgcl posts, hides both this dot and the activity's tab_msg_icon; any
     * other id shows both.
     */
    public void onEvent(final NewReplyEvent event) {
        msg_hint_dot.post(new Runnable() {
            @Override
            public void run() {
                if (event.getReplyId() == -1) {
                    msg_hint_dot.setVisibility(View.GONE);
                    getActivity().findViewById(R.id.tab_msg_icon).setVisibility(View.GONE);
                } else {
                    msg_hint_dot.setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.tab_msg_icon).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Unregistering comes first so no event reaches the views cleared below. The static popup and
     * views are dropped so they do not outlive this fragment.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        mSanjiao = null;
        newestLayout = null;
        super.onDestroy();
    }

    /**
     * Sends the user token as DUID, the push user id as token, and "1" as os. Only a JSON reply
     * with errNo 0 sets the sent flag; an empty reply, any other code, unparsable JSON or a
     * network error leaves it unchanged.
     */
    private void sendUserId(final Context context, String userId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(context));
        params.put("token", userId);
        params.put("os", String.valueOf(1));
        NetworkRequest.post("https://api.petapp.example/app/v1/token", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        int code = new JSONObject(response).optInt("errNo", -1);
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

            }
        });
    }


    /**
     * A logged-out user is sent to login with a hint. A logged-in user opens messages, and
     * NewReplyEvent(-1, ...) then clears the unread dot through onEvent above.
     */
    View.OnClickListener msgcl = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            if (!Config.isLogin(context)) {
                Utils.showToast(context, R.string.login_guide_tip);
                intent.setClass(context, LoginActivity.class);
                startActivity(intent);
            } else {
                intent.setClass(context, MessageActivity.class);
                startActivity(intent);
                EventBus.getDefault().post(new NewReplyEvent(-1, -1L));
            }
        }
    };

    @Override
    public void onClick(View v) {
        // The two checks are independent, so each id is tested on every click.
        if (R.id.icon_search == v.getId()) {
            Intent intent = new Intent(context, SearchActivity.class);
            startActivity(intent);
        }

        if (R.id.btn_more_sanjiao == v.getId()) {

            // The popup is inflated once. Its two buttons go to the adapter's onClick, which
            // switches newestLayout's type and dismisses it.
            if (popupWindow == null) {

                View popView = mInflater.inflate(R.layout.triangle_pop, null);
                popView.findViewById(R.id.newest_btn).setOnClickListener(mPageAdapter);
                popView.findViewById(R.id.noans_btn).setOnClickListener(mPageAdapter);
                // Example: a 1080-pixel-wide window gives width 432, and the popup is then shown
                // at x = 108 and y = dp2px(100).
                width = (int) (Utils.getWindowWidth(context) * 0.4);
                popupWindow = new PopupWindow(popView, width,
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }

            // The background drawable and outside touches together let a tap outside the popup
            // dismiss it.
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, width / 4, Utils.dp2px(100));


        }
    }

    /**
     * Static nested adapter that builds pages on demand. Page 0 depends on userInfo: role 1
     * inflates doctor_noans_layout and uses its newest_layout with type 99; any other role, or no
     * user info, uses a plain QuestionListView with type 100. Page 1 is a new PostListView with
     * type 102 each time.
     */
    private static final class QuestionPageAdapter extends PagerAdapter implements View.OnClickListener {

        private Context mContext;
        private ViewGroup.LayoutParams mParams;
        private int mPageCount;
        private PostListView postListView;
        private QuestionListView noansLayout;

        public QuestionPageAdapter(Context context, int count) {
            mContext = context;
            mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mPageCount = count;
        }

        /**
         * notifyDataSetChanged together with POSITION_NONE below makes the pager rebuild every
         * page, even when the count is unchanged.
         */
        public void setPageCount(int count) {
            mPageCount = count;
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (position == 0) {
                if (userInfo != null && userInfo.role == 1) {
                    mSanjiao.setVisibility(View.VISIBLE);
                    view = View.inflate(mContext, R.layout.doctor_noans_layout, null);
                    newestLayout = (QuestionListView) view.findViewById(R.id.newest_layout);
                    newestLayout.setQuestionType(99);
                    container.addView(view, mParams);

                } else {
                    mSanjiao.setVisibility(View.GONE);
                    newestLayout = new QuestionListView(mContext);
                    newestLayout.setQuestionType(100);
                    container.addView(newestLayout, mParams);
                    view = newestLayout;
                }

            }

            if (position == 1) {
                postListView = new PostListView(mContext);
                postListView.setQuestionType(102);
                container.addView(postListView, mParams);
                view = postListView;
            }


            return view;
        }

        @Override
        public int getItemPosition(Object object) {
            // Treating every page as changed makes each data-set change destroy and re-instantiate
            // all pages, so role or login changes reach page 0.
            return POSITION_NONE;
        }


        @Override
        public int getCount() {
            return mPageCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The page objects returned by instantiateItem are the views themselves.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Holds one title for each of positions 0 and 1.
            String[] pagerlist = new String[]{"急诊", "贴吧"};
            return pagerlist[position];
        }

        @Override
        public void onClick(View v) {
            // noans_btn selects type 99 and any other button selects 100; the popup is then
            // dismissed.
            if (R.id.noans_btn == v.getId()) {
                newestLayout.setQuestionType(99);
            } else {
                newestLayout.setQuestionType(100);
            }
            popupWindow.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The analytics name comes from a mapping of the class's simple name, and an empty name
        // means nothing is reported.
        String analyticName = Analytics.getAnalyticName(this.getClass().getSimpleName());
        if (!TextUtils.isEmpty(analyticName)) {
            MobclickAgent.onPageStart(analyticName);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        String analyticName = Analytics.getAnalyticName(this.getClass().getSimpleName());
        if (!TextUtils.isEmpty(analyticName)) {
            MobclickAgent.onPageEnd(analyticName);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding or showing through a fragment transaction does not pause or resume the fragment,
        // so page end and start are reported here as well.
        String analyticName = Analytics.getAnalyticName(this.getClass().getSimpleName());
        if (!TextUtils.isEmpty(analyticName)) {
            if (hidden) {
                MobclickAgent.onPageEnd(analyticName);
            } else {
                MobclickAgent.onPageStart(analyticName);
            }
        }
    }

}
