/*
 * Shows another user's (expert's) profile page. A list view carries an inflated header with the
 * avatar, name, rank badge, location, rating and a follow button, and a tab switcher picks which
 * content fills the list below it. Tab and sub-menu clicks map to numeric types, and getDataByType
 * builds a fresh MyAdapter for that type, attaches it and calls the matching request method, which
 * posts to the server and appends parsed items to the adapter. Each request method keeps its last
 * page in its own cached list, so a call with requestflg false can refill the list without a
 * network round trip. Pull-to-refresh reloads the current type, and scrolling to the end while
 * hasMore is set requests the next page.
 */
package com.taltatia.ddoctor.user;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.home.NewQuestionDoc;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.member.RatingView;
import com.taltatia.ddoctor.model.ExpertDoc;
import com.taltatia.ddoctor.model.HistoryQuestion;
import com.taltatia.ddoctor.model.Question;
import com.taltatia.ddoctor.question.QuestionDetailsActivity;
import com.taltatia.ddoctor.user.adapter.MyAdapter;
import com.taltatia.ddoctor.user.model.DogListModel;
import com.taltatia.ddoctor.user.model.FollowFansModel;
import com.taltatia.ddoctor.utils.ImageClickedListener;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.taltatia.ddoctor.view.OnTabClickedListener;
import com.taltatia.ddoctor.view.swipemenulistview.SwipeMenuListView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 其他用户（专家用户）的主页
 */
@TargetApi(16)
public class ExpertInfoActivity extends BaseActivity implements OnTabClickedListener, View.OnClickListener, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Tab bar whose clicked index reaches onTabSelected, which turns it into a request type.
     */
    private TabSwitcher mTabSwitcher;
    private LinearLayout mScrollView;
    /**
     * First and second sub-menu labels; both stay null until addSubmenu(true, ...) has inflated a
     * sub-menu, and updateTextView depends on that.
     */
    private TextView mMenu01;
    private TextView mMenu02;
    private Context mContext;
    /**
     * Replaced on every getDataByType call, so its type field always matches the content last
     * requested; item clicks, load-more and onResume all branch on that field.
     */
    private MyAdapter myAdapter;
    /**
     * Holds 6, 1, 3 or 5 as set by onTabSelected; onClick only checks for 1 and 3 to decide
     * whether a sub-menu tap loads questions/answers or follows/fans.
     */
    private int requestType = 0;    //记录请求的类型---标识当前主页的状态

    /**
     * The type last passed to getDataByType (0 to 6); onRefresh reloads exactly this type with the
     * caches bypassed.
     */
    private int refreshType = 0;   //记录下拉刷新的类型
    /**
     * Paging offset sent to the server; reset to 0 on every type switch and refresh, and increased
     * by LIMIT on each load-more, so after two load-mores it is 40.
     */
    private int offset = 0;
    private static final int LIMIT = 20;    //每页的数据条数
    /**
     * Assigned from the server's answer in the question and answer requests; load-more only fires
     * while it is true.
     */
    private boolean hasMore = true; // 是否有下一页

    private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();
    private ImageClickedListener imageClickedListener;
    /**
     * Guards load-more so that a second request is not started while one is in flight; the list
     * request callbacks reset it on both success and error.
     */
    private boolean isLoading = false;

    private DogListModel.User mUserinfo = null; //存储得到的用户信息
    /**
     * Set from the profile response and flipped by the follow add and cancel callbacks; onClick
     * reads it to choose which request to send, and any other value makes the button do nothing.
     */
    private int hasfollowed = 0;    //是否已关注         1 已经关注             0 未关注
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Holds one header view at position 0, so list positions are one ahead of adapter indexes.
     */
    private SwipeMenuListView mListview;
    /**
     * Inflated once in onCreate; addSubmenu adds or removes the sub-menu group as a child of this
     * layout.
     */
    private LinearLayout headerview;
    private RatingView ratingView;

    /**
     * Rebuilt by AddloadFooterView for each list type that pages; its text is switched to the
     * no-more-content string once the server reports no further pages.
     */
    private TextView mLoadFootView;        //列表底部加载更多的view

    /**
     * List position of the bottom visible row, header included, as computed in onScroll; load-more
     * compares it with the adapter count.
     */
    private int mLastItemIndex;

    /**
     * Header widgets found in onCreate and filled by requestExpertinfo; the follow button's text,
     * color and background are also rewritten by the follow add and cancel callbacks.
     */
    public CircleImageView imageView; //头像
    public ImageView usersex;   //性别
    public TextView username;   //专家用户的名字
    public ImageView userate;   //专家用户的头衔
    public TextView expert_position; //专家的位置
    public Button follow;            //关注按钮
    public TextView goodrate; //专家的好评率

    /**
     * Per-type caches of the last successful response, used when a request method is called with
     * requestflg false; mExpertList holds at most one entry because it is cleared before the
     * single expert is added.
     */
    public List<Object> mExpertList = new ArrayList<>();
    public List<Object> mAskList = new ArrayList<>();
    public List<Object> mAnswerList = new ArrayList<>();
    /**
     * Follow and fan caches mix FollowFansModel.Expert and FollowFansModel.User objects, experts
     * first, in the order the responses are merged.
     */
    public List<Object> mFollowList = new ArrayList<>();
    public List<Object> mFansList = new ArrayList<>();
    public List<Object> mCollecList = new ArrayList<>();
    /**
     * Stays -1 when the launching intent has no "seeuid" extra; getDataByType only issues requests
     * when it is greater than 0.
     */
    private long seeUid = -1;//指定查看的用户ID

    /**
     * Routes a row tap to a detail screen chosen by the current adapter type.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps on the header are ignored; every other position is reduced by 1 to get the
            // adapter index, because exactly one header precedes the rows, so a tap on position 1
            // reads getItem(0).
            if (position < mListview.getHeaderViewsCount()) {
                return;
            }
            Intent it = new Intent();
            switch (myAdapter.type){
                case 0: //跳转到选中的狗狗详情页
                    // Opens the pet detail screen for a result, with the "fromOtherUser" flag set
                    // so that screen knows it came from someone else's page.
                    DogListModel.Dog dogitem = (DogListModel.Dog) myAdapter.getItem(position - 1);
                    it.putExtra("dogitem",dogitem);
                    it.putExtra("fromOtherUser",true);          //是个人主页跳转进去的
                    it.setClass(mContext, DogSetActivity.class);
                    ExpertInfoActivity.this.startActivityForResult(it, 300);
                    break;
                case 1: //提问的列表
                    HistoryQuestion.Question itemAsk = (HistoryQuestion.Question) myAdapter.getItem(position - 1);
                    it.setClass(mContext, QuestionDetailsActivity.class);
                    it.putExtra("question_id", itemAsk.qid);
                    ExpertInfoActivity.this.startActivity(it);
                    break;
                case 2: //回答的问题
                    HistoryQuestion.Question itemAnwser = (HistoryQuestion.Question) myAdapter.getItem(position - 1);
                    it.setClass(mContext, QuestionDetailsActivity.class);
                    it.putExtra("question_id", itemAnwser.qid);
                    ExpertInfoActivity.this.startActivity(it);
                    break;
                case 3:  //关注---粉丝  包含普通用户 和专家用户  跳转到对应的用户个人主页
                case 4:
                    // Follow and fan rows can be either model type: a plain user opens
                    // UserInfoActivity, an expert opens this same activity again with that
                    // expert's uid as "seeuid".
                    Object itemFollowFans = myAdapter.getItem(position - 1);
                    if (itemFollowFans instanceof FollowFansModel.User) {
                        it.putExtra("seeuid",((FollowFansModel.User) itemFollowFans).uid);
                        it.setClass(mContext, UserInfoActivity.class);
                    }else if(itemFollowFans instanceof FollowFansModel.Expert){
                        it.putExtra("seeuid",((FollowFansModel.Expert) itemFollowFans).uid);
                        it.setClass(mContext, ExpertInfoActivity.class);
                    }
                    ExpertInfoActivity.this.startActivity(it);
                    break;
                case 5:   //收藏
                    // Collection rows are cast to Question and opened by qid in the question
                    // detail screen, the same target as the question and answer rows.
                    Question question = (Question) myAdapter.getItem(position - 1);
                    it.setClass(mContext, QuestionDetailsActivity.class);
                    it.putExtra("question_id", question.qid);
                    ExpertInfoActivity.this.startActivity(it);
            }
        }
    };
    /**
     * One-shot flag set by onResume while the fans list is showing; the next successful
     * follow-list response then refreshes mFollowList without adding follow rows to the fans
     * adapter, and clears the flag.
     */
    boolean refreshfollow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // seeUid must be read before the final getDataByType call, which checks it and otherwise
        // only shows a toast.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_userinfo);
        seeUid = getIntent().getLongExtra("seeuid", -1);
        mContext = this;
        imageClickedListener = new ImageClickedListener(mContext);

        mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
        mSwipeRefresh.setOnRefreshListener(this);
        mSwipeRefresh.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);

        // The header is inflated without a parent so it can be added to the list as a header view
        // below.
        headerview = (LinearLayout) View.inflate(mContext, R.layout.item_expertinfo_header, null); //首页头部控件
        imageView = (CircleImageView) headerview.findViewById(R.id.usericon);
        imageView.setOnClickListener(imageClickedListener);
        username = (TextView) headerview.findViewById(R.id.username);
        usersex = (ImageView) headerview.findViewById(R.id.usersex);
        userate = (ImageView) headerview.findViewById(R.id.user_rate);
        expert_position = (TextView) headerview.findViewById(R.id.expert_position);
        goodrate = (TextView) headerview.findViewById(R.id.good_rate);
        follow = (Button) headerview.findViewById(R.id.info_edit);
        ratingView = (RatingView) headerview.findViewById(R.id.rating_view);
        ratingView.setImageResource(R.drawable.ic_rate_yellow_full, R.drawable.ic_rate_yellow_full, R.drawable.ic_rate_yellow_empty);

        // Sets the star height to 9dp converted to pixels by dp2px.
        ratingView.setHeight(dp2px(9));
        /* 列表内容展示 */
        mListview = (SwipeMenuListView) findViewById(R.id.list_view);

        // The header is added before the first setAdapter call; on platforms before KitKat,
        // ListView only accepts header views in that order.
        mListview.addHeaderView(headerview);
        mListview.setOnItemClickListener(onItemClickListener);
        mListview.setOnScrollListener(this);

        // A placeholder adapter; getDataByType below replaces it with one built for the profile
        // type.
        myAdapter = new MyAdapter(mContext);
        mListview.setAdapter(myAdapter);

        // The same view as the follow field, since both are looked up by info_edit; onClick
        // handles it by that id.
        View followButton = headerview.findViewById(R.id.info_edit);   //关注按钮 本页面中作为变更关注状态的按钮使用
        followButton.setOnClickListener(this);

        // Icons and titles are paired by index, so both arrays must keep the same length and
        // order: introduction, consultation, friends.
        int[] iconIds = {R.drawable.tab_switch_introduce, R.drawable.tab_switch_ask
                , R.drawable.tab_switch_friend};
        int[] titleIds = {R.string.introduce, R.string.app_diagnose, R.string.friends};  //简介 咨询 好友

        /* Create tab items */
        TabInfo[] tabInfos = new TabInfo[iconIds.length];
        for (int i = 0; i < tabInfos.length; i++) {
            TabInfo tabInfo = new TabInfo();
            tabInfo.title = getString(titleIds[i]);
            tabInfo.iconId = iconIds[i];
            tabInfo.args = new Bundle();
            tabInfos[i] = tabInfo;
        }

        mTabSwitcher = (TabSwitcher) findViewById(R.id.tab_switcher);
        mTabSwitcher.setTabInfo(tabInfos);
        mTabSwitcher.setOnTabClickedListener(this);
        // Loads the profile (type 6) with requestflg true, so the header is filled from the server
        // before any tab is clicked.
        getDataByType(6, true); //进入页面 先进入的是简介界面

    }

    /**
     * Removes any earlier footer before adding a new one, so the list never holds more than one
     * loading footer; only the paged types 1 to 5 call this.
     */
    public void AddloadFooterView() {
        if (mLoadFootView != null) {
            mListview.removeFooterView(mLoadFootView);
            mLoadFootView = null;
        }
        // Grey 12sp text showing the loading string, in a row 36dp tall that spans the list width.
        mLoadFootView = Utils.generateTextView(mContext, R.string.loading, 0xFF999999, 12.0F);
        mLoadFootView.setBackgroundColor(Color.WHITE);
        mLoadFootView.setGravity(Gravity.CENTER);
        mLoadFootView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(36)));
        // INVISIBLE keeps the row's height while hiding its text, so the list length does not jump
        // when the text later changes.
        mLoadFootView.setVisibility(View.INVISIBLE);
        // Added as not selectable, so taps on the footer do not reach the item click listener.
        mListview.addFooterView(mLoadFootView, null, false);
    }

    private void showFooter() {
        if (mLoadFootView == null) {
            return;
        }
    }

    /**
     * Only a footer that is currently VISIBLE is collapsed to GONE; an INVISIBLE footer is left as
     * it is and keeps its space.
     */
    private void hideFootView() {
        if (mLoadFootView != null && mLoadFootView.getVisibility() == View.VISIBLE) {
            mLoadFootView.setVisibility(View.GONE);
        }
    }


    /**
     * 获取不同类型的请求
     */
    public void getDataByType(int type, boolean requestflg) {      //是否重新网络请求数据
        if (seeUid <= 0) {
            Utils.showToast(mContext, "查看用户id错误");
        } else {
            offset = 0; //重置offset为0 -----根据请求的类型重新初始化myadapter
            refreshType = type;
            // A new adapter per switch keeps rows and row layouts of the previous type out of the
            // new list.
            myAdapter = new MyAdapter(mContext);
            myAdapter.mList.clear();
            switch (type) {
                case 0:   //宝宝档案
                    myAdapter.setType(0);
                    break;
                case 1:  //提问
                    AddloadFooterView(); //动态加分页控件
                    myAdapter.setType(1);  //将页面刷新类型重置为对应的类型
                    mListview.setAdapter(myAdapter);
                    requestAskinfo(requestflg);
                    break;
                case 2: //回答
                    AddloadFooterView(); //动态加分页控件
                    myAdapter.setType(2);  //将页面刷新类型重置为对应的类型
                    mListview.setAdapter(myAdapter);
                    requestAnstwerinfo(requestflg);
                    break;
                case 3: //关注
                    AddloadFooterView(); //动态加分页控件
                    myAdapter.setType(3);
                    mListview.setAdapter(myAdapter);
                    requestFollow(requestflg);
                    break;
                case 4: //粉丝
                    AddloadFooterView(); //动态加分页控件
                    myAdapter.setType(4);
                    mListview.setAdapter(myAdapter);
                    requestFans(requestflg);
                    break;
                case 5: //收藏
                    AddloadFooterView(); //动态加分页控件
                    myAdapter.setType(5);
                    // Here the request runs before setAdapter, but the same adapter object is
                    // attached either way, so cached or fetched rows end up in the shown list.
                    requestCollection(requestflg);
                    mListview.setAdapter(myAdapter);
                    break;
                case 6: //主页（个人信息）
                    myAdapter.setType(6);
                    mListview.setAdapter(myAdapter);
                    requestExpertinfo(requestflg);
                    break;
            }
        }
    }

    @Override
    public void onTabSelected(int index) {
        switch (index) {
            case 0: //简介
                addSubmenu(false);
                requestType = 6;
                getDataByType(6, false);
                break;
            case 1:
                addSubmenu(true, "提问", "回答");
                requestType = 1;
                getDataByType(1, false);
                break;
            case 2:
                addSubmenu(true, "关注", "粉丝");
                requestType = 3;
                getDataByType(3, false);
                break;
            case 3:
                requestType = 5;
                addSubmenu(false);
                getDataByType(5, false);
                break;
        }

    }

    /**
     * With flg true, titles must hold at least two strings, since titles[0] and titles[1] are
     * read; with flg false, titles is ignored and any existing sub-menu is removed.
     */
    public void addSubmenu(boolean flg, String... titles) {
        if (flg) {
            /** 添加二级菜单 */
            LinearLayout sub_menu_group = (LinearLayout) headerview.findViewById(R.id.sub_menu_group);
            // Any sub-menu already in the header is removed first, so switching between the two
            // tabs that use one never stacks two groups.
            if (sub_menu_group != null)
                headerview.removeView(sub_menu_group);

            headerview = this.headerview;
            sub_menu_group = (LinearLayout) LinearLayout.inflate(mContext, R.layout.item_my_header_submenu, null);
            mScrollView = (LinearLayout) sub_menu_group.findViewById(R.id.scroll_container);
            mMenu01 = (TextView) sub_menu_group.findViewById(R.id.my_submenu_01);
            mMenu01.setText(titles[0]);
            mMenu01.setOnClickListener(this);


            mMenu02 = (TextView) sub_menu_group.findViewById(R.id.my_submenu_02);
            mMenu02.setText(titles[1]);
            mMenu02.setOnClickListener(this);

            headerview.addView(sub_menu_group);

            // The first entry starts highlighted (dark, 18sp against 15sp), matching the first
            // sub-type loaded by onTabSelected.
            mMenu01.setTextColor(getResources().getColor(R.color.text_color));
            mMenu01.setTextSize(18);
            mMenu02.setTextSize(15);
        } else {
            LinearLayout sub_menu_group = (LinearLayout) headerview.findViewById(R.id.sub_menu_group);
            if (sub_menu_group != null)
                headerview.removeView(sub_menu_group);
        }
    }

    //更新二级菜单样式
    private void updateTextView(int i) {
        mMenu01.setTextColor(getResources().getColor(R.color.text_color_light));
        mMenu02.setTextColor(getResources().getColor(R.color.text_color_light));
        if (0 == i) {
            mMenu01.setTextColor(getResources().getColor(R.color.text_color));
            mMenu01.setTextSize(18);
            mMenu02.setTextSize(15);
        } else {
            mMenu02.setTextColor(getResources().getColor(R.color.text_color));
            mMenu02.setTextSize(18);
            mMenu01.setTextSize(15);
        }
    }

    @Override
    public void onClick(View v) {
        Intent it = new Intent();
        switch (v.getId()) {//根据当前的状态判断
            case R.id.info_edit: //关注按钮事件处理
                if (hasfollowed == 0) { //如果未关注，添加关注
                    requestAddFollow();
                } else if (hasfollowed == 1) { //如果已经关注，取消关注
                    requestDelFollow();
                }
                break;
            case R.id.my_submenu_01://第一个分类
                updateTextView(0);
                if (requestType == 1) { //提问
                    getDataByType(1, false);
                }
                if (requestType == 3) { //关注
                    getDataByType(3, false);
                }
                break;
            case R.id.my_submenu_02://第二个分类
                updateTextView(1);
                if (requestType == 1) {
                    getDataByType(2, false);
                }
                if (requestType == 3) {
                    getDataByType(4, false);
                }
                break;
        }
    }

    @Override
    protected int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources
                ().getDisplayMetrics());
    }

    /**
     * With requestflg false and a cached expert, the adapter is refilled from the cache; otherwise
     * the profile is posted for with the viewed uid and the viewer's uid. A successful reply both
     * fills the header and adds the expert as the single list row.
     */
    public void requestExpertinfo(boolean requestflg) {
        if (!requestflg && mExpertList.size() > 0) {
            myAdapter.mList.clear();
            myAdapter.addData(mExpertList);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("seeuid", "" + seeUid);
            params.put("uid", "" + Config.getUserId(mContext));
            NetworkRequest.post("http://api.petclinic.example/expert/v2/info", params, new Response.Listener<String>() {
                @SuppressLint("NewApi")
                @Override
                public void onResponse(String response) {
                    // The refresh spinner is stopped before parsing, so it ends whatever the
                    // outcome.
                    mSwipeRefresh.setRefreshing(false);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // getInt and getString throw JSONException when a key is missing, which
                        // the catch below reports with a toast; a non-zero errNo shows the
                        // server's errstr instead.
                        int errorNo = jsonObject.getInt("errNo");
                        String errstr = jsonObject.getString("errstr");
                        if (errorNo == 0) {
                            Gson gson = new GsonBuilder().create();
                            // The whole response body is parsed into ExpertDoc, not just its data
                            // object.
                            ExpertDoc expert = gson.fromJson(response, ExpertDoc.class);
                            // The tag keeps the raw avatar value for the click listener, while the
                            // view itself loads the thumbnail URL derived from it, with the grey
                            // placeholder shown while loading and on error.
                            imageView.setTag(expert.data.expert.ravatar);
                            mImageLoader.get(Utils.getThumbImageUrl(expert.data.expert.ravatar), ImageLoader.getImageListener(imageView, R.drawable.ic_gdf_gray_big, R.drawable.ic_gdf_gray_big));

                            // The button's text, color and background follow the server's follow
                            // flag: 1 shows "cancel follow" in grey, any other value shows "add
                            // follow" in red.
                            hasfollowed = expert.data.hasfollowed;
                            if (hasfollowed == 1) {
                                follow.setText(getResources().getString(R.string.cancel_follow));
                                follow.setTextColor(getResources().getColor(R.color.text_color_light));
                                follow.setBackground(getResources().getDrawable(R.drawable.btn_gray_roundline_bkg));
                            } else {
                                follow.setText(getResources().getString(R.string.add_follow));
                                follow.setTextColor(getResources().getColor(R.color.red));
                                follow.setBackground(getResources().getDrawable(R.drawable.btn_redline_round_bkg));
                            }

                            // The badge uses the integer part of rate, so 4.7 shows rate_04;
                            // values outside 1 to 5 leave the previous image in place.
                            switch ((int) expert.data.expert.rate) {
                                case 1:
                                    userate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_01));
                                    break;
                                case 2:
                                    userate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_02));
                                    break;
                                case 3:
                                    userate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_03));
                                    break;
                                case 4:
                                    userate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_04));
                                    break;
                                case 5:
                                    userate.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rate_05));
                                    break;
                            }

                            setTitle(expert.data.expert.rname);
                            username.setText(expert.data.expert.rname);
                            expert_position.setText(expert.data.expert.location + " " + expert.data.expert.position);
                            // goodPercent gets a "%" appended before it is put into the format
                            // string, so 98 is shown as "98%".
                            goodrate.setText(mContext.getResources().getString(R.string.expert_goodrate, expert.data.goodPercent + "%"));
                            ratingView.setRating(expert.data.expert.rate);

                            // Only the expert object becomes the cached and displayed row; the
                            // header widgets above are filled from the same object.
                            if (expert.data.expert != null) {
                                mExpertList.clear();
                                mExpertList.add(expert.data.expert);
                                myAdapter.addData(mExpertList);
                            }
                        } else {
                            Utils.showToast(mContext, errstr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showToast(mContext, "服务器数据返回解析错误");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network failure the spinner is stopped and a toast is shown; header and
                    // cache keep their previous values.
                    mSwipeRefresh.setRefreshing(false);
                    Utils.showToast(mContext, "解析出错");
                }
            });
        }

    }

    /**
     * A viewer who is not logged in is sent to LoginActivity with a hint and no request is made.
     * Otherwise the follow request carries the viewed uid as fuid and the viewer's token as DUID;
     * on success the button turns grey with "cancel follow" and hasfollowed becomes 1 locally,
     * without reloading the profile.
     */
    public void requestAddFollow() {
        if (!Config.isLogin(this)) {
            Intent intent = new Intent();
            Utils.showToast(this, R.string.login_guide_tip);
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fuid", seeUid + "");   //要关注的用户ID
        params.put("DUID", Config.getUserToken(mContext));
        NetworkRequest.post("http://api.petclinic.example/user/v1/followadd", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorNo = jsonObject.getInt("errNo");
                    String errstr = jsonObject.getString("errstr");
                    if (errorNo == 0) {
                        follow.setBackground(getResources().getDrawable(R.drawable.btn_gray_roundline_bkg));
                        follow.setText(getResources().getString(R.string.cancel_follow));
                        follow.setTextColor(getResources().getColor(R.color.text_color_light));
                        hasfollowed = 1;
                    } else {
                        Utils.showToast(mContext, errstr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToast(mContext, "服务器数据返回解析错误");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error hasfollowed is unchanged, so the next tap retries the same
                // action.
                Utils.showToast(mContext, "解析出错");
            }
        });
    }

    /**
     * Same flow as requestAddFollow, against the cancel endpoint: on success hasfollowed becomes 0
     * and the button goes back to the red "add follow" style.
     */
    public void requestDelFollow() {
        if (!Config.isLogin(this)) {
            Intent intent = new Intent();
            Utils.showToast(this, R.string.login_guide_tip);
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("fuid", seeUid + "");   //要取消关注的用户ID---专家用户ID
        params.put("DUID", Config.getUserToken(mContext));
        NetworkRequest.post("http://api.petclinic.example/user/v1/followcancel", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorNo = jsonObject.getInt("errNo");
                    String errstr = jsonObject.getString("errstr");
                    if (errorNo == 0) {
                        hasfollowed = 0;
                        follow.setBackground(getResources().getDrawable(R.drawable.btn_redline_round_bkg));
                        follow.setText(getResources().getString(R.string.add_follow));
                        follow.setTextColor(getResources().getColor(R.color.red));
                    } else {
                        Utils.showToast(mContext, errstr);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Utils.showToast(mContext, "服务器数据返回解析错误");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(mContext, "解析出错");
            }
        });
    }

    /**
     * With requestflg false and a non-empty cache, the cached page is appended to the freshly
     * created adapter. Otherwise the page at the current offset is fetched, LIMIT items at a time.
     * A non-empty page replaces mAskList and is appended to the adapter, so the cache holds only
     * the latest page, not every page shown.
     */
    public void requestAskinfo(boolean requestflg) {
        if (!requestflg && mAskList.size() > 0) {
            myAdapter.addData(mAskList);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("seeuid", "" + seeUid);
            params.put("uid", "" + Config.getUserId(mContext));
            params.put("offset", String.valueOf(offset));
            params.put("limit", String.valueOf(LIMIT));
            NetworkRequest.post("http://api.petclinic.example/user/v2/question", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    mSwipeRefresh.setRefreshing(false);
                    // Clearing isLoading here lets the next scroll to the bottom request another
                    // page.
                    isLoading = false;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int errorNo = jsonObject.getInt("errNo");
                        String errstr = jsonObject.getString("errstr");
                        if (errorNo == 0) {
                            Gson gson = new GsonBuilder().create();
                            HistoryQuestion hisask = gson.fromJson(response, HistoryQuestion.class);
                            // An empty or missing question list leaves both adapter and cache
                            // unchanged, but hasMore is still updated below.
                            if (hisask.data.questions != null && hisask.data.questions.size() > 0) {
                                mAskList.clear();
                                mAskList.addAll(hisask.data.questions);
                                myAdapter.addData(hisask.data.questions);
                            }

                            // hasMore comes from the top level of the response; when it is false
                            // the footer text changes to the no-more-content string, otherwise
                            // hideFootView runs.
                            hasMore = hisask.hasMore;
                            if (!hasMore) {
                                showFooter();
                                if (mLoadFootView != null) {
                                    mLoadFootView.setText(R.string.no_more_content);
                                }
                            } else {
                                hideFootView();
                            }
                        } else {
                            Utils.showToast(mContext, errstr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showToast(mContext, "服务器数据返回解析错误");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    isLoading = false;
                    mSwipeRefresh.setRefreshing(false);
                    Utils.showToast(mContext, "解析出错");
                }
            });
        }
    }

    //回答
    public void requestAnstwerinfo(boolean requestflg) {
        // Same flow as requestAskinfo, using the answer endpoint and the mAnswerList cache.
        if (!requestflg && mAnswerList.size() > 0) {
            myAdapter.addData(mAnswerList);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("seeuid", "" + seeUid);
            params.put("uid", "" + Config.getUserId(mContext));
            params.put("offset", String.valueOf(offset));
            params.put("limit", String.valueOf(LIMIT));
            NetworkRequest.post("http://api.petclinic.example/user/v2/answer", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    mSwipeRefresh.setRefreshing(false);
                    isLoading = false;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int errorNo = jsonObject.getInt("errNo");
                        String errstr = jsonObject.getString("errstr");
                        if (errorNo == 0) {
                            Gson gson = new GsonBuilder().create();
                            HistoryQuestion hisask = gson.fromJson(response, HistoryQuestion.class);
                            if (hisask.data.questions != null && hisask.data.questions.size() > 0) {
                                mAnswerList.clear();
                                mAnswerList.addAll(hisask.data.questions);
                                myAdapter.addData(hisask.data.questions);
                            }
                            hasMore = hisask.hasMore;
                            if (!hasMore) {
                                showFooter();
                                mLoadFootView.setText(R.string.no_more_content);
                            } else {
                                hideFootView();
                            }


                        } else {
                            Utils.showToast(mContext, errstr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showToast(mContext, "服务器数据返回解析错误");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    isLoading = false;
                    mSwipeRefresh.setRefreshing(false);
                    Utils.showToast(mContext, "解析出错");
                }
            });
        }
    }

    //关注
    public void requestFollow(boolean requestflg) {
        // Sends only the viewed uid, with no offset or limit. The reply's data object is parsed
        // into FollowFansModel, and its expert list and user list are merged in that order, so
        // experts come first. A non-empty result replaces mFollowList and is appended to the
        // adapter, unless refreshfollow is set.
        if (!requestflg && mFollowList.size() > 0) {
            myAdapter.addData(mFollowList);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", "" + seeUid);
            NetworkRequest.post("http://api.petclinic.example/user/v1/followlist", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    mSwipeRefresh.setRefreshing(false);
                    isLoading = false;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int errorNo = jsonObject.getInt("errNo");
                        String errstr = jsonObject.getString("errstr");
                        if (errorNo == 0) {
                            // Only the "data" object is handed to Gson here, unlike the question
                            // requests, which parse the whole body.
                            String data = jsonObject.get("data").toString();
                            Gson gson = new GsonBuilder().create();
                            FollowFansModel followfans = gson.fromJson(data, FollowFansModel.class);
                            List<Object> list = new ArrayList<>();
                            list.addAll(followfans.expertlist);
                            list.addAll(followfans.userlist);
                            if (list.size() > 0) {
                                mFollowList.clear();
                                mFollowList.addAll(list);
                                // Set by onResume while fans are shown: the follow cache is
                                // refreshed but the fans adapter is left untouched, and the flag
                                // is reset for the next call.
                                if (!refreshfollow) {
                                    myAdapter.addData(list);
                                } else {
                                    refreshfollow = false;
                                }


                            }
                        } else {
                            Utils.showToast(mContext, errstr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showToast(mContext, "服务器数据返回解析错误");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mSwipeRefresh.setRefreshing(false);
                    isLoading = false;
                    Utils.showToast(mContext, "解析出错");
                }
            });
        }
    }

    //粉丝
    public void requestFans(boolean requestflg) {
        // Same shape as requestFollow against the fans endpoint and the mFansList cache; results
        // are always appended to the adapter, since refreshfollow is not checked here.
        if (!requestflg && mFansList.size() > 0) {
            myAdapter.addData(mFansList);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", "" + seeUid);
            NetworkRequest.post("http://api.petclinic.example/user/v1/fanslist", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    mSwipeRefresh.setRefreshing(false);
                    isLoading = false;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int errorNo = jsonObject.getInt("errNo");
                        String errstr = jsonObject.getString("errstr");
                        if (errorNo == 0) {
                            String data = jsonObject.get("data").toString();
                            Gson gson = new GsonBuilder().create();
                            FollowFansModel followfans = gson.fromJson(data, FollowFansModel.class);
                            List<Object> list = new ArrayList<>();
                            list.addAll(followfans.expertlist);
                            list.addAll(followfans.userlist);
                            if (list.size() > 0) {
                                mFansList.clear();
                                mFansList.addAll(list);
                                myAdapter.addData(list);
                            }
                        } else {
                            Utils.showToast(mContext, errstr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showToast(mContext, "服务器数据返回解析错误");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mSwipeRefresh.setRefreshing(false);
                    isLoading = false;
                    Utils.showToast(mContext, "解析出错");
                }
            });
        }
    }

    //收藏
    public void requestCollection(boolean requestflg) {
        // Sends the viewed uid with offset and LIMIT, and parses the whole body into
        // NewQuestionDoc. A non-empty question list replaces mCollecList and is appended to the
        // adapter, and the footer text is then set from the hasMore field.
        if (!requestflg && mCollecList.size() > 0) {
            myAdapter.addData(mCollecList);
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", "" + seeUid);
            params.put("offset", String.valueOf(offset));
            params.put("limit", String.valueOf(LIMIT));
            NetworkRequest.post("http://api.petclinic.example/question/v1/collectionlist", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.v("test", response);
                    mSwipeRefresh.setRefreshing(false);
                    isLoading = false;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int errorNo = jsonObject.getInt("errNo");
                        String errstr = jsonObject.getString("errstr");
                        if (errorNo == 0) {
                            Gson gson = new GsonBuilder().create();
                            NewQuestionDoc collec = gson.fromJson(response, NewQuestionDoc.class);
                            if (collec.data.questions != null && collec.data.questions.size() > 0) {
                                mCollecList.clear();
                                mCollecList.addAll(collec.data.questions);
                                myAdapter.addData(collec.data.questions);
                            }
                            if (!hasMore) {
                                showFooter();
                                if (mLoadFootView != null) {
                                    mLoadFootView.setText(R.string.no_more_content);
                                }
                            } else {
                                hideFootView();
                            }
                        } else {
                            Utils.showToast(mContext, errstr);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Utils.showToast(mContext, "服务器数据返回解析错误");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    mSwipeRefresh.setRefreshing(false);
                    isLoading = false;
                    Utils.showToast(mContext, "解析出错");
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        offset = 0;
        getDataByType(refreshType, true);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE
                && mLastItemIndex == myAdapter.getCount()
                && hasMore
                && !isLoading) {
            //加载更多
            isLoading = true;
            offset += LIMIT;
            // Questions, answers and collections send the new offset; the follow and fan requests
            // are called the same way but send no offset.
            switch (myAdapter.type) {
                case 0: //对应的请求类型
                    break;
                case 1: //提问
                    requestAskinfo(true);
                    if (offset > 0)
                        showFooter();
                    break;
                case 2: //回答
                    requestAnstwerinfo(true);
                    if (offset > 0)
                        showFooter();
                    break;
                case 3: //关注
                    requestFollow(true);
                    break;
                case 4: //粉丝
                    requestFans(true);
                    break;
                case 5:
                    requestCollection(true);
                    break;
            }
        }

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    @Override
    public void onResume() {
        super.onResume();
        switch (myAdapter.type) {
            case 3:
                getDataByType(3, true);
                break;
            case 4:
                refreshfollow = true;
                requestFollow(true);
                break;
        }

    }
}
