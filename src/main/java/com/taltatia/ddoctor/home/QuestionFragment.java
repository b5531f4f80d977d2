/*
 * Hosts the home question list: a pull-to-refresh RecyclerView fed by a paged POST request, plus a
 * popup that lets users with role 1 switch between two list endpoints. Each fetch rebuilds the
 * shared questionList. A first page begins with a qid -2 sentinel that QuestionCardView shows as
 * the shortcut header, and later pages send the create_time cursor from the previous response. Top
 * and bottom pull callbacks, first resume and the popup buttons all call getQuestionList with a
 * new offset. EventBus login and user-info events keep the filter arrow's visibility in step with
 * the user's role.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseFragment;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.widget.refreshlayout.IVerticalRefreshListener;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.event.LoginStatusChangeEvent;
import com.taltatia.ddoctor.event.UserInfoChangeEvent;
import com.taltatia.ddoctor.model.QuestionModel;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.utils.DogConstans;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionFragment extends BaseFragment implements View.OnClickListener{

    private PullRefreshLayout mSwipeRefreshLayout;
    private QuestionListRecyclerAdapter mQuestionListRecyclerAdapter;
    private ImageView mSanjiao;
    private PopupWindow popupWindow;
    private int width;
    /**
     * Cursor from the last response's create_time, sent with every page after the first.
     */
    private int create_time;
    /**
     * Buffer reused by every request. It is cleared when a request starts and filled when the
     * response is parsed.
     */
    ArrayList<QuestionModel> questionList = new ArrayList<QuestionModel>();
    /**
     * Set from each response's hasMore; bottom loads are skipped while it is false.
     */
    private boolean mHasMore;
    private boolean firstLoad = true;
    private boolean isLogin;
    /**
     * Pages are 10 items. A top pull restarts at offset 0, and each bottom pull moves 10 further:
     * 0, 10, 20, and so on.
     */
    private IVerticalRefreshListener mOnVerticalRefreshListener = new IVerticalRefreshListener() {
        @Override
        public void onTopLoad() {
            mOffset = 0;
            getQuestionList(mOffset,10);
        }

        @Override
        public void onBottomLoad() {
            if (mHasMore) {
                mOffset += 10;
                getQuestionList(mOffset,10);
            }
        }

        @Override
        public void onNoMoreLoad(boolean isLoadMore) {

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        }

    };
    private UserInfo userInfo = Config.getUserInfo(mContext);
    /**
     * Endpoint used by getQuestionList; the popup's two buttons switch it between the newest and
     * unanswered lists.
     */
    private String url = "https://app.petclinic.example/question/v4/list";


    public static QuestionFragment newInstance(Context context) {
        QuestionFragment fragment = new QuestionFragment();
        return fragment;
    }

    /**
     * The filter arrow appears only for logged-in users whose role is 1. showProgress stays on
     * until the first response or error hides it.
     */
    @Override
    protected void initView() {
        BaseTitleBar titleView = (BaseTitleBar)findViewById(R.id.title_bar);
        titleView.setTitle("问急诊");
        titleView.leftIcon.setVisibility(View.GONE);
        mSanjiao = (ImageView)findViewById(R.id.btn_more_sanjiao);
        mSanjiao.setOnClickListener(this);
        mSwipeRefreshLayout = (PullRefreshLayout)findViewById(R.id.listview);
        mSwipeRefreshLayout.setPreLoad(PullRefreshLayout.PRELOAD);
        mSwipeRefreshLayout.setOnVerticalRefreshListener(mOnVerticalRefreshListener);
        mQuestionListRecyclerAdapter = new QuestionListRecyclerAdapter(mContext);
        mSwipeRefreshLayout.setAdapter(mQuestionListRecyclerAdapter);

        userInfo = Config.getUserInfo(mContext);
        if (userInfo!= null && userInfo.role == 1) {
            mSanjiao.setVisibility(View.VISIBLE);
        } else {
            mSanjiao.setVisibility(View.GONE);
        }
        showProgress();
    }

    @Override
    protected void onRealResume() {
        super.onRealResume();
        // Loads once, on the first real resume after the refresh layout exists; later resumes keep
        // the current list.
        if (firstLoad && mSwipeRefreshLayout != null) {
            firstLoad = false;
            mSwipeRefreshLayout.setRefreshing(true);
            mOffset = 0;
            getQuestionList(mOffset, 10);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.question_list_fragment;
    }

    /**
     * pn is the offset and rn the page size, sent as the offset and limit POST parameters.
     */
    private void getQuestionList(final int pn, final int rn) {
        QuestionListRequest questionListListRequest = new QuestionListRequest(url);
        // The user token is added only when logged in, so anonymous users still get a list.
        if (Config.isLogin(mContext)) {
            questionListListRequest.addPostParam("DUID", Config.getUserToken(mContext));
        }
        questionListListRequest.addPostParam("offset", String.valueOf(pn));
        questionListListRequest.addPostParam("limit", String.valueOf(rn));
        questionList.clear();
        // Later pages send the cursor. A first page instead begins with the qid -2 header sentinel
        // before the parsed questions.
        if (pn > 0) {
            questionListListRequest.addPostParam("create_time", String.valueOf(create_time));
        } else {
            QuestionModel head = new QuestionModel();
            head.qid = (long)-2;
            questionList.add(head);
        }

        getBaseActivity().netUtil.AsyncString(questionListListRequest, new StringRequestCallBack() {

            @Override
            public void parseJson(JSONObject json, boolean fromCache) throws Exception {
                super.parseJson(json, fromCache);
                JSONObject jo = json.optJSONObject(DogConstans.JSON_KEY_DATA);
                // hasMore and create_time are stored before the items are parsed, so the next
                // bottom pull uses this response's values.
                mHasMore = jo.optBoolean("hasMore");
                create_time = jo.optInt("create_time");
                JSONArray postList = jo.optJSONArray("questions");
                if (postList != null) {
                    for (int i = 0; i < postList.length(); i++) {
                        QuestionModel item = new QuestionModel(postList.optJSONObject(i));
                        questionList.add(item);
                    }
                }

            }

            @Override
            public void updateUI(String data, boolean fromCache) {
                // pn == 0 marks a first-page load for the adapter, which receives the rebuilt list
                // and the hasMore flag.
                mQuestionListRecyclerAdapter.updateUI(pn == 0, mHasMore,
                        mSwipeRefreshLayout, questionList);
                hideProgress();

            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                // On failure only the spinner and progress indicator are reset; questionList keeps
                // whatever the request start left in it.
                mSwipeRefreshLayout.setRefreshing(false);
                hideProgress();
            }
        });
    }
    @Subscribe
    public void onEvent(UserInfoChangeEvent event) {
        Context context = getActivity();
        userInfo = Config.getUserInfo(mContext);
        if ((!Config.isLogin(context)) || null == userInfo) {
            mSanjiao.setVisibility(View.GONE);
        } else {
            if (userInfo.role == 1) {
                mSanjiao.setVisibility(View.VISIBLE);
            } else {
                mSanjiao.setVisibility(View.GONE);
            }
        }

    }

    @Subscribe
    public void onEvent(LoginStatusChangeEvent event) {
        isLogin = event.isLogin();
        if (isLogin) {
            userInfo = Config.getUserInfo(mContext);
            if (userInfo!= null && userInfo.role == 1) {
                mSanjiao.setVisibility(View.VISIBLE);
            } else {
                mSanjiao.setVisibility(View.GONE);
            }
        } else {
            mSanjiao.setVisibility(View.GONE);
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the @Subscribe handlers work for the
        // fragment's whole lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == mSanjiao) {
            if (popupWindow == null) {
                View popView = LayoutInflater.from(mContext).inflate(R.layout.triangle_pop, null);
                popView.findViewById(R.id.newest_btn).setOnClickListener(this);
                popView.findViewById(R.id.noans_btn).setOnClickListener(this);
                width = (int)(Utils.getWindowWidth(mContext) * 0.4);
                popupWindow = new PopupWindow(popView, width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAtLocation(v, Gravity.NO_GRAVITY,
                    (Utils.getWindowWidth(mContext) - width) / 2, Utils.dp2px(60));
        } else if (v.getId() == R.id.newest_btn) {
            url = "https://app.petclinic.example/question/v4/list";
            mOffset = 0;
            getQuestionList(mOffset, 10);
            popupWindow.dismiss();
        } else if (v.getId() == R.id.noans_btn) {
            mOffset = 0;
            url = "https://app.petclinic.example/question/v1/listnoreply";
            getQuestionList(mOffset, 10);
            popupWindow.dismiss();
        }
    }
}
