/*
 * Shows the signed-in user's own profile page: name, avatar, counters, message badge, an expert
 * section and a horizontally scrolling list of dogs, all filled from one network response.
 * initView binds the views and registers this fragment as the click and scroll listener. onResume
 * calls request() every time the page becomes visible, and onResponse then repaints everything
 * from the returned DogListModel. onClick routes each tile to its own screen. onScroll fades the
 * title bar in as the page scrolls. onActivityResult only reacts to the settings screen's exit
 * result.
 */
package com.taltatia.ddoctor.user;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Analytics;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.account.DailyTaskActivity;
import com.taltatia.ddoctor.account.SettingsActivity;
import com.taltatia.ddoctor.activity.ColletionArticleActivity;
import com.taltatia.ddoctor.activity.MyCollectionPostActivity;
import com.taltatia.ddoctor.activity.MyColletionHpActivity;
import com.taltatia.ddoctor.activity.MyColletionJizhActivity;
import com.taltatia.ddoctor.activity.MyFansFollowActivity;
import com.taltatia.ddoctor.activity.MyJizhenActivity;
import com.taltatia.ddoctor.activity.MyPostActivity;
import com.taltatia.ddoctor.fragment.BaseFragment;
import com.taltatia.ddoctor.message.MessageNewActivity;
import com.taltatia.ddoctor.model.ExpertInfo;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.user.model.DogListModel;
import com.taltatia.ddoctor.utils.ImageClickedListener;
import com.taltatia.ddoctor.utils.MyDateUtils;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.taltatia.ddoctor.view.widget.MyScrollView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.sql.Date;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Plays four listener roles at once: scroll callbacks from MyScrollView drive the title fade, View
 * clicks drive navigation, and the Volley response and error callbacks receive the result of
 * request().
 */
public class MyFragment extends BaseFragment implements MyScrollView.OnScrollListener, View.OnClickListener, Response.Listener<DogListModel>, Response.ErrorListener {

    /**
     * Set from getActivity() in onCreate and used for toasts, resources, inflation and analytics
     * events for the rest of the fragment's life.
     */
    private Context mContext;
    private LinearLayout mTaskLayout;
    private TextView mUserNameView;
    private ImageView mUserSexView;
    private ImageView mUserRoleView;
    private ImageView mUserRateView;
    private TextView mUserAddrView;
    private TextView mUserPosiView;
    private TextView mPositionView;
    private TextView mIntroductionView;
    private TextView mLocationView;
    private ImageView mEditView;
    private ImageView mSetView;
    private ImageView mDogAddView;
    private ImageView mCommentView, mProfileView;
    /**
     * The outer group holds the profile and comment panels; initView shows it only for users whose
     * cached role is 1.
     */
    private LinearLayout mProfileCmmtLayout, mProfileLayout, mCmmtLayout;
    private CircleImageView mUserView;
    private TextView mFollowNumView;
    private TextView mFansNumView;
    private TextView mScoreNumView;
    private TextView mSignlNumView;
    private LinearLayout mSignLayout;
    /**
     * Reassigned for each dog in the onResponse loop, so after the loop it holds only the last
     * inflated item.
     */
    private View mDogItem;
    private LinearLayout mDogLayout;
    private HorizontalScrollView mDogScroll;
    private ImageView mJiantouLView, mJiantouRView;
    private RelativeLayout mMsgLayout;
    private TextView mMsgNumView;
    private View mTalMsgView;
    private TextView mWorkNumView;
    /**
     * Cached user info read once in onCreate; when it is null a toast is shown and initView hides
     * the expert-only widgets.
     */
    private UserInfo mUserinfo;
    private RelativeLayout mTitleLayout;
    /**
     * Mutated copy of the title bar background whose alpha onScroll changes, starting fully
     * transparent.
     */
    private Drawable bkgDr;
    private TextView titleName;
    private View titleLine;
    /**
     * Expanded state of the profile and comment panels, flipped on each tap; both start false, so
     * the first tap expands.
     */
    private boolean showprofile, showcmmt;
    private TextView mGdRateView;
    private TextView mRate5View;
    private TextView mRate4View;
    private TextView mRate3View;
    private TextView mRate2View;
    private TextView mRate1View;
    /**
     * Stays null until the first successful response; onClick passes it to the edit screen as is.
     */
    private DogListModel.User userData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mHideTitle = true;

        // Read once per fragment creation, so a role change only shows up after the fragment is
        // recreated.
        mUserinfo = Config.getUserInfo(mContext);
        if(mUserinfo == null) {
            Utils.showToast(mContext, R.string.user_info_lose);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        mTitleLayout = (RelativeLayout) mContentView.findViewById(R.id.my_fragment_title);
        titleName = (TextView) mTitleLayout.findViewById(R.id.myself_title_name);
        titleLine = mTitleLayout.findViewById(R.id.title_line);
        // mutate() gives this view its own drawable state, so changing its alpha does not change
        // other views that share the same background resource.
        bkgDr = mTitleLayout.getBackground();
        bkgDr = bkgDr.mutate();
        // Alpha 0 makes the title bar invisible over the header until the user scrolls.
        bkgDr.setAlpha(0);

        //MyScrollView Init
        MyScrollView MyScroll = (MyScrollView) mContentView.findViewById(R.id.myscroll_layout);
        // Only the scrollY passed to onScroll is used; the up and down callbacks do nothing.
        MyScroll.setOnScrollListener(this);
        mSetView = (ImageView) mContentView.findViewById(R.id.icon_settings);
        mSetView.setOnClickListener(this);
        mDogAddView = (ImageView) mContentView.findViewById(R.id.dog_add);
        mJiantouLView = (ImageView) mContentView.findViewById(R.id.icon_jiantou_left);
        mJiantouRView = (ImageView) mContentView.findViewById(R.id.icon_jiantou_right);
        // Shares one listener with the placeholder view shown when the user has no dogs, so both
        // open the add-dog screen.
        mDogAddView.setOnClickListener(adddog_l);
        mEditView = (ImageView) mContentView.findViewById(R.id.icon_myself_edit);
        mEditView.setOnClickListener(this);
        mMsgLayout = (RelativeLayout) mContentView.findViewById(R.id.msg_container);
        mMsgLayout.setOnClickListener(this);
        mMsgNumView = (TextView) mMsgLayout.findViewById(R.id.msg_icon_num);
        mUserView = (CircleImageView) mContentView.findViewById(R.id.usericon);
        mUserView.setOnClickListener(new ImageClickedListener(mContext));
        mUserNameView = (TextView) mContentView.findViewById(R.id.username);
        mUserSexView = (ImageView) mContentView.findViewById(R.id.usersex);
        mUserRoleView = (ImageView) mContentView.findViewById(R.id.user_role);
        mUserRateView = (ImageView) mContentView.findViewById(R.id.user_rate);
        mUserAddrView = (TextView) mContentView.findViewById(R.id.useraddress);
        mUserPosiView = (TextView) mContentView.findViewById(R.id.userposition);

        mContentView.findViewById(R.id.follow_layout).setOnClickListener(this);
        mFollowNumView = (TextView) mContentView.findViewById(R.id.follow_num);
        mContentView.findViewById(R.id.fans_layout).setOnClickListener(this);
        mFansNumView = (TextView) mContentView.findViewById(R.id.fans_num);
        mContentView.findViewById(R.id.integral_layout).setOnClickListener(this);
        mScoreNumView = (TextView) mContentView.findViewById(R.id.score_num);
        mSignLayout = (LinearLayout) mContentView.findViewById(R.id.sign_layout);
        mSignLayout.setOnClickListener(this);
        mSignlNumView = (TextView) mContentView.findViewById(R.id.sign_num);
        mContentView.findViewById(R.id.task_layout).setOnClickListener(this);

        mContentView.findViewById(R.id.my_jizhen).setOnClickListener(this);
        mContentView.findViewById(R.id.my_post).setOnClickListener(this);
        mContentView.findViewById(R.id.my_cutepic).setOnClickListener(this);
        mContentView.findViewById(R.id.collection_jizhen).setOnClickListener(this);
        mContentView.findViewById(R.id.collection_post).setOnClickListener(this);
        mContentView.findViewById(R.id.collection_hospital).setOnClickListener(this);
        mContentView.findViewById(R.id.collection_topic_layout).setOnClickListener(this);

        mDogLayout = (LinearLayout) mContentView.findViewById(R.id.my_dog_layout);
        mDogScroll = (HorizontalScrollView) mContentView.findViewById(R.id.dog_scroll_view);
        mProfileCmmtLayout = (LinearLayout) mContentView.findViewById(R.id.myself_profile);
        mProfileLayout = (LinearLayout) mContentView.findViewById(R.id.profil_view);
        mCmmtLayout = (LinearLayout) mContentView.findViewById(R.id.comment_view);

        mProfileView = (ImageView) mContentView.findViewById(R.id.icon_jiantou_dnew);
        mCommentView = (ImageView) mContentView.findViewById(R.id.icon_jiantou_new);
        mContentView.findViewById(R.id.icon_myself_comment).setOnClickListener(this);
        mContentView.findViewById(R.id.icon_myself_profile).setOnClickListener(this);

        //ExpertProfile Init
        mWorkNumView = (TextView) mContentView.findViewById(R.id.work_life);
        mPositionView = (TextView) mContentView.findViewById(R.id.position_text);
        mLocationView = (TextView) mContentView.findViewById(R.id.location_text);
        mIntroductionView = (TextView)mContentView.findViewById(R.id.introduction_text);

        mGdRateView   = (TextView) mContentView.findViewById(R.id.good_rate);
        mRate5View = (TextView) mContentView.findViewById(R.id.rate_5);
        mRate4View = (TextView) mContentView.findViewById(R.id.rate_4);
        mRate3View = (TextView) mContentView.findViewById(R.id.rate_3);
        mRate2View = (TextView) mContentView.findViewById(R.id.rate_2);
        mRate1View = (TextView) mContentView.findViewById(R.id.rate_1);
        // Looked up in the host activity's layout rather than this fragment's view, so the tab
        // badge can be toggled from here.
        mTalMsgView = getActivity().findViewById(R.id.tab_msg_icon);

        // Initial visibility comes from the cached role; onResponse later sets the same three
        // widgets from whether the response carries expert data.
        if(mUserinfo != null && mUserinfo.role == 1) {
            mProfileCmmtLayout.setVisibility(View.VISIBLE);
            mUserRoleView.setVisibility(View.VISIBLE);
            mUserRateView.setVisibility(View.VISIBLE);
            mUserPosiView.setVisibility(View.VISIBLE);
        } else {
            mProfileCmmtLayout.setVisibility(View.GONE);
            mUserRoleView.setVisibility(View.GONE);
            mUserRateView.setVisibility(View.GONE);
            mUserPosiView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the network call when the fragment is not attached to an activity.
        if(isAdded()){
            // Runs on every resume, including the return from any screen opened here, so those
            // edits are reloaded without using onActivityResult.
            request();
        }
        String cname = this.getClass().getSimpleName();
        // The class name is mapped to a page name; an empty mapping means the page is not
        // reported, and onPause uses the same lookup so start and end stay paired.
        String analyticClass = Analytics.getAnalyticName(cname);
        if (!TextUtils.isEmpty(analyticClass)) MobclickAgent.onPageStart(analyticClass);
    }

    @Override
    public void onPause() {
        super.onPause();
        String cname = this.getClass().getSimpleName();
        String analyticClass = Analytics.getAnalyticName(cname);
        if (!TextUtils.isEmpty(analyticClass)) MobclickAgent.onPageEnd(analyticClass);
    }

    @Override
    public void request() {
        // Both seeuid and uid are the current user's id, so the server returns the caller's own
        // profile; the two listener arguments route the result to onResponse or onErrorResponse.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("seeuid", "" + Config.getUserId(getActivity()));
        params.put("uid", "" + Config.getUserId(getActivity()));
        NetworkRequest.post("http://api.example/user/v3/doglist", params,
                DogListModel.class, this, this);
    }

    @Override
    public void onResponse(DogListModel response) {
        // Any null response or non-zero errNo falls through to the error toast, and the screen
        // keeps its previous content.
        if(null != response && response.errNo == 0) {
            DogListModel.MySelfData data = response.data;
            // A count of 0 hides both the in-page number and the tab dot; any other count shows
            // both, with the number as text.
            if(data.msgnum == 0) {
                mTalMsgView.setVisibility(View.GONE);
                mMsgNumView.setVisibility(View.GONE);
            } else {
                mMsgNumView.setText("" + data.msgnum);
                mMsgNumView.setVisibility(View.VISIBLE);
                mTalMsgView.setVisibility(View.VISIBLE);
            }
            userData = data.user;
            ExpertInfo expertData = data.expert;
            // A null expert object is treated as a regular user: the real-name, role, rating and
            // position widgets are not used.
            if(expertData == null) {
                mUserNameView.setText(userData.name);
                titleName.setText(userData.name);
                mUserRoleView.setVisibility(View.GONE);
                mUserRateView.setVisibility(View.GONE);
                mUserPosiView.setVisibility(View.GONE);
                // Both null and an empty string fall back to the placeholder text.
                if(userData.position == null || userData.position.isEmpty()) {
                    mUserAddrView.setText("暂无地址");
                } else {
                    mUserAddrView.setText(userData.position);
                }
            } else {
                mUserNameView.setText(expertData.rname);
                titleName.setText(expertData.rname);
                mWorkNumView.setText(expertData.workyears);
                mPositionView.setText(expertData.position);
                mUserPosiView.setText(expertData.position);
                mLocationView.setText(expertData.location);
                mIntroductionView.setText(expertData.introduction);
                // Types 0 to 3 each pick a role icon; any other value falls back to the same icon
                // as type 0.
                switch(expertData.expert_type) {
                    case 0:
                        mUserRoleView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_doctor));
                        break;
                    case 1:
                        mUserRoleView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_xunlianshi));
                        break;
                    case 2:
                        mUserRoleView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_meirongshi));
                        break;
                    case 3:
                        mUserRoleView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_yingyangshi));
                        break;
                    default:
                        mUserRoleView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_doctor));
                        break;
                }

                // The rating is truncated to int before matching, so 4.7 becomes 4 and picks
                // rate_04; a value that truncates outside 1 to 5, such as 0.5, leaves the image
                // unchanged.
                switch((int)(expertData.rate)) {
                    case 1:
                        mUserRateView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_01));
                        break;
                    case 2:
                        mUserRateView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_02));
                        break;
                    case 3:
                        mUserRateView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_03));
                        break;
                    case 4:
                        mUserRateView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_04));
                        break;
                    case 5:
                        mUserRateView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_05));
                        break;
                }
                // For experts the address line shows the location, with a placeholder text when it
                // is empty.
                if(expertData.location.isEmpty()) {
                    mUserAddrView.setText("暂无信息");
                } else {
                    mUserAddrView.setText(expertData.location);
                }
                mGdRateView.setText(expertData.goodpercet);
                mRate5View.setText(expertData.rate5);
                mRate4View.setText(expertData.rate4);
                mRate3View.setText(expertData.rate3);
                mRate2View.setText(expertData.rate2);
                mRate1View.setText(expertData.rate1);
                mUserRoleView.setVisibility(View.VISIBLE);
                mUserRateView.setVisibility(View.VISIBLE);
                mUserPosiView.setVisibility(View.VISIBLE);
            }
            mUserView.setTag(userData.avatar);
            // The same gray drawable serves as the image while loading and as the image on error,
            // so a failed load still shows a placeholder.
            NetworkRequest.getImageLoader().get(userData.avatar, ImageLoader.getImageListener(mUserView, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
            // Only 2 selects the female icon; every other value, including 0, shows the male icon.
            if(userData.sex == 2) {
                mUserSexView.setImageResource(R.drawable.femail_icon);
            }else {
                mUserSexView.setImageResource(R.drawable.mail_icon);
            }
            mFollowNumView.setText("" + userData.followNum);
            mFansNumView.setText("" + userData.fansNum);
            mScoreNumView.setText("" + userData.score);
            // The prefix is four characters, so the count always starts at index 4; for signindays
            // 12 the text has the digits at indices 4 to 5, and the span ends at 6.
            SpannableString spanStr = new SpannableString("连续签到" + userData.signindays + "天");
            // getResources() throws on a detached fragment, so the sign-in text and the whole dog
            // list are updated only while attached.
            if(isAdded()) {
                ForegroundColorSpan redSpan = new ForegroundColorSpan(getResources().getColor(R.color.main_color));
                // colour the whole day count, which may have several digits
                spanStr.setSpan(redSpan, 4, 4 + String.valueOf(userData.signindays).length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                mSignlNumView.setText(spanStr);
                // These three params objects are created once per response and the same instances
                // are reused for every dog item, so margins set for one item carry over to all of
                // them.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A null or empty dog list takes the else branch, which shows the add-first-dog
                // placeholder.
                if(data.dogs != null && data.dogs.size() > 0) {
                    // Clears the previous children first, because every resume repeats the request
                    // and would otherwise append duplicate items.
                    mDogLayout.removeAllViews();
                    for(int i = 0; i < data.dogs.size(); i++) {
                        mDogItem = View.inflate(mContext, R.layout.dog_layout_item, null);
                        TextView dog_name = (TextView) mDogItem.findViewById(R.id.dog_name);

                        if(data.dogs.get(i).name != null && !data.dogs.get(i).name.isEmpty())
                            dog_name.setText(data.dogs.get(i).name);
                        // The server birthday is in seconds and is multiplied by 1000L to get
                        // milliseconds; the long literal keeps the multiplication from overflowing
                        // int.
                        Date birthday = new Date(data.dogs.get(i).birthday * 1000L);
                        Date curentday = new Date(System.currentTimeMillis());
                        DecimalFormat df = new DecimalFormat("0");
                        String yeardStr = null;
                        int mouthdiff = MyDateUtils.getMonthDiff(birthday, curentday);
                        // Under 12 months the age is shown in months, and 0 months gets its own
                        // text; from 12 months on it is shown in years.
                        if(mouthdiff < 12) {
                            if(mouthdiff == 0) {
                                yeardStr = "刚刚出生";
                            } else {
                                yeardStr = mouthdiff + "个月";
                            }
                        } else {
                            // The "0" pattern rounds to a whole number, so 20 months gives 1.67
                            // and shows as 2 years.
                            yeardStr = df.format(mouthdiff / 12.0f) +"岁";
                        }
                        TextView dog_age = (TextView) mDogItem.findViewById(R.id.dog_age);
                        dog_age.setText(yeardStr);
                        CircleImageView dog_icon = (CircleImageView) mDogItem.findViewById(R.id.dog_icon);
                        String avatarUrl = Utils.getThumbImageUrl(data.dogs.get(i).avatar);
                        NetworkRequest.getImageLoader().get(avatarUrl, ImageLoader.getImageListener(dog_icon, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
                        // The Dog model is stored on the view so the click handler can read it
                        // back instead of capturing the loop index; putExtra then needs Dog to be
                        // Serializable or Parcelable.
                        mDogItem.setTag(R.id.dog_tag, data.dogs.get(i));
                        mDogItem.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DogListModel.Dog Item = (DogListModel.Dog) v.getTag(R.id.dog_tag);
                                Intent it = new Intent();
                                it.putExtra("dogitem", Item);
                                it.putExtra("from", 203);
                                it.setClass(mContext, DogSetActivity.class);
                                startActivityForResult(it, 300);
                                MobclickAgent.onEvent(mContext, "event_mine_petclick");
                            }
                        });
                        //对显示宠物字段个数进行判断
                        if(data.dogs.size() <= 3) {
                            // Up to three dogs fit on screen, so they are centred with no padding
                            // and the scroll arrows are hidden; the number of dogs, not the index,
                            // selects the margins.
                            mDogItem.setPadding(0,0,0, 0);
                            lp2.setMargins(0, 0, 0, 0);
                            lp2.gravity  = Gravity.CENTER;
                            mDogLayout.setLayoutParams(lp2);
                            // One dog uses plain wrap-content params, two get 40dp side margins
                            // each, and three get 20dp side margins with the container shifted 5dp
                            // right.
                            if(data.dogs.size() == 1) {
                                mDogLayout.setLayoutParams(lp2);
                                mDogLayout.addView(mDogItem, lp1);
                            } else if(data.dogs.size() == 2 ) {
                                mDogLayout.setLayoutParams(lp2);
                                lp.setMargins(Utils.dp2px(40), 0, Utils.dp2px(40), 0);
                                mDogLayout.addView(mDogItem, lp);
                            } else if(data.dogs.size() == 3 ) {
                                lp2.setMargins(Utils.dp2px(5), 0, 0, 0);
                                mDogLayout.setLayoutParams(lp2);
                                lp.setMargins(Utils.dp2px(20), 0, Utils.dp2px(20), 0);
                                mDogLayout.addView(mDogItem, lp);
                            }
                            mJiantouLView.setVisibility(View.INVISIBLE);
                            mJiantouRView.setVisibility(View.INVISIBLE);
                        } else {
                            // More than three dogs overflow the width, so items are spaced by
                            // right padding tied to screen width and the arrows are shown as a
                            // scroll hint.
                            lp2.gravity  = Gravity.CENTER_VERTICAL;
                            // The last item gets 14% of the window width as right padding and the
                            // others 10%, leaving extra room after the final dog; on a 1080px
                            // screen that is 151px versus 108px.
                            if(i == data.dogs.size() - 1) {
                                mDogItem.setPadding(0, 0, (int)(Utils.getWindowWidth(mContext) * 0.14), 0);
                            } else {
                                mDogItem.setPadding(0, 0, (int)(Utils.getWindowWidth(mContext) * 0.1), 0);
                            }
                            // The container is set again on every pass with a 30dp left margin;
                            // the value is the same each time, so the result matches a single
                            // assignment.
                            lp2.setMargins(Utils.dp2px(30), 0, 0, 0);
                            mDogLayout.setLayoutParams(lp2);
                            mDogLayout.addView(mDogItem, lp1);
                            mJiantouLView.setVisibility(View.VISIBLE);
                            mJiantouRView.setVisibility(View.VISIBLE);
                        }
                    }
                    // The small add icon is shown only when at least one dog exists; the empty
                    // case uses the larger placeholder instead.
                    mDogAddView.setVisibility(View.VISIBLE);
                }
                else {
                    // The placeholder reuses adddog_l, so tapping it behaves the same as the small
                    // add icon.
                    mDogLayout.removeAllViews();
                    View mAddDogView = View.inflate(mContext, R.layout.add_first_dog, null);
                    mAddDogView.setOnClickListener(adddog_l);
                    mDogLayout.addView(mAddDogView, lp1);
                    mDogAddView.setVisibility(View.INVISIBLE);
                    mJiantouLView.setVisibility(View.INVISIBLE);
                    mJiantouRView.setVisibility(View.INVISIBLE);
                }
            }
        }
        else
        Utils.showToast(mContext, "服务器返回错误～");

    }

    /**
     * Network errors leave the views as they were after the last successful response.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    /**
     * Opens DogSetActivity in add mode under request code 301; onActivityResult does not check
     * that code, and the list is reloaded by onResume.
     */
    View.OnClickListener adddog_l = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent it = new Intent();
            it.putExtra("optype", DogSetActivity.DOG_OP_ADD);
            it.setClass(getActivity(), DogSetActivity.class);
            startActivityForResult(it, 301);
            MobclickAgent.onEvent(mContext, "event_mine_addpet");
        }
    };

    @Override
    public void onClick(View v) {
        // One Intent is built per tap and filled only by the matching case; ids with no case, such
        // as those in the default branch, start nothing.
        Intent it = new Intent();
        switch (v.getId()) {
            case R.id.icon_settings:
                it.setClass(getActivity(), SettingsActivity.class);
                startActivityForResult(it, 200);
                break;
            case R.id.icon_myself_edit:
                // Passes the loaded user model, which is null if the edit icon is tapped before
                // any successful response.
                it.putExtra("user", userData);
                it.setClass(getActivity(), UserSetActivity.class);
                startActivityForResult(it, 600);
                break;
            case R.id.follow_layout:
                // The follow list sends no index extra, while the fans list below sends index 1,
                // so the two taps differ only in that value.
                it.putExtra("from", 203);
                it.setClass(getActivity(), MyFansFollowActivity.class);
                startActivity(it);
                MobclickAgent.onEvent(mContext, "event_mine_folowlist");
                break;
            case R.id.fans_layout:
                it.putExtra("index", 1);
                it.putExtra("from", 203);
                it.setClass(getActivity(), MyFansFollowActivity.class);
                startActivity(it);
                MobclickAgent.onEvent(mContext, "event_mine_fanslist");
                break;
            // The three tiles open the same daily task screen, and the id check below only picks
            // the analytics event to send.
            case R.id.integral_layout:
            case R.id.task_layout:
            case R.id.sign_layout:
                it.setClass(getActivity(), DailyTaskActivity.class);
                it.putExtra("from", 203);
                startActivity(it);
                if(v.getId() == R.id.integral_layout) {
                    MobclickAgent.onEvent(mContext, "event_mine_socre");
                } else if(v.getId() == R.id.sign_layout) {
                    MobclickAgent.onEvent(mContext, "event_mine_sign");
                } else if(v.getId() == R.id.task_layout) {
                    MobclickAgent.onEvent(mContext, "event_mine_dailytask");
                }
                break;
            case R.id.my_jizhen:
                it.putExtra("from", 203);
                it.setClass(mContext, MyJizhenActivity.class);
                MobclickAgent.onEvent(mContext, "event_mine_myask");
                startActivity(it);
                break;
            case R.id.my_post:
                it.putExtra("from", 203);
                it.setClass(mContext, MyPostActivity.class);
                startActivity(it);
                MobclickAgent.onEvent(mContext, "event_mine_mypost");
                break;
            case R.id.my_cutepic:
                // This is the only tile that passes the user id, and it sends no analytics event.
                it.putExtra("seeuid", Config.getUserId(mContext));
                it.putExtra("from", 203);
                it.setClass(mContext, MyCutePicActivity.class);
                startActivity(it);
                break;
            case R.id.collection_jizhen:
                it.putExtra("from", 203);
                it.setClass(mContext, MyColletionJizhActivity.class);
                startActivity(it);
                MobclickAgent.onEvent(mContext, "event_mine_myfavask");
                break;
            case R.id.collection_post:
                it.putExtra("from", 203);
                it.setClass(mContext, MyCollectionPostActivity.class);
                startActivity(it);
                MobclickAgent.onEvent(mContext, "event_mine_myfavpost");
                break;
            case R.id.collection_hospital:
                it.putExtra("from", 203);
                it.setClass(mContext, MyColletionHpActivity.class);
                startActivity(it);
                MobclickAgent.onEvent(mContext, "event_mine_myhospital");
                break;
            case R.id.collection_topic_layout:
                it.putExtra("from", 203);
                it.setClass(mContext, ColletionArticleActivity.class);
                startActivity(it);
                MobclickAgent.onEvent(mContext, "event_mine_myarticle");
                break;
            case R.id.icon_myself_profile:
                // Flips the flag and sets the arrow to match: pointing up when the panel is
                // visible, down when it is gone.
                showprofile = showprofile ? false : true;
                if(showprofile) {
                    mProfileLayout.setVisibility(View.VISIBLE);
                    mProfileView.setImageResource(R.drawable.icon_jiantou_upnew);
                } else {
                    mProfileLayout.setVisibility(View.GONE);
                    mProfileView.setImageResource(R.drawable.icon_jiantou_dnew);
                }
                break;
            case R.id.icon_myself_comment:
                // Works like the profile toggle, but on the comment panel and its own flag.
                showcmmt = showcmmt ? false : true;
                if(showcmmt) {
                    mCmmtLayout.setVisibility(View.VISIBLE);
                    mCommentView.setImageResource(R.drawable.icon_jiantou_upnew);
                } else {
                    mCmmtLayout.setVisibility(View.GONE);
                    mCommentView.setImageResource(R.drawable.icon_jiantou_dnew);
                }
                break;
            case R.id.msg_container:
                it.setClass(mContext, MessageNewActivity.class);
                startActivity(it);
                MobclickAgent.onEvent(mContext, "event_mine_message");
                break;
            default:
                break;
        }
    }


    /**
     * Only the settings request code with the exit result is handled; it casts the host to
     * MainActivity, so this fragment must be hosted there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200 && resultCode == SettingsActivity.RESULT_CODE_EXIT) {
            ((MainActivity) getActivity()).setTabIndex(0);
        }
    }

    @TargetApi(16)
    @Override
    public void onScroll(int scrollY) {
        // The initial 1.0 is replaced in both branches before it is used.
        float alpha = 1.0f;
        // Above 190dp the alpha is scrollY divided by 300dp, capped at 1; at 240dp it is 0.8,
        // which gives alpha 204 of 255, and from 300dp on it stays at 255.
        if (scrollY > Utils.dp2px(190)) {
            // The ratio is taken from the top of the page rather than from the 190dp threshold, so
            // the bar is already more than half opaque when this branch first applies.
            alpha = (float)scrollY / (float)Utils.dp2px(300);
            if (alpha > 1.0f) {
                alpha = 1.0f;
            }
            // Once the bar turns opaque the icons switch to gray versions and the title text and
            // divider appear.
            bkgDr.setAlpha((int)(alpha * 255));
            mSetView.setImageResource(R.drawable.icon_settings_gray);
            mEditView.setImageResource(R.drawable.icon_myself_edit_gray);
            titleName.setVisibility(View.VISIBLE);
            titleLine.setVisibility(View.VISIBLE);
        }else if (scrollY < Utils.dp2px(300)) {
            // In this branch diff is zero or negative, so the alpha set below is 0 and the bar is
            // fully transparent again with the light icons restored.
            int diff  = scrollY - Utils.dp2px(190);
            alpha = (float)diff / (float)Utils.dp2px(110);
            if (diff < 0) {
                alpha = 0.0f;
            }
            bkgDr.setAlpha((int)(alpha * 255));
            mSetView.setImageResource(R.drawable.icon_settings);
            mEditView.setImageResource(R.drawable.icon_myself_edit);
            titleName.setVisibility(View.INVISIBLE);
            titleLine.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Required by MyScrollView.OnScrollListener; the page reacts only to the offset in onScroll,
     * so both direction callbacks are empty.
     */
    @Override
    public void onScrollUp() {
    }

    @Override
    public void onScrollDown() {
    }
}
