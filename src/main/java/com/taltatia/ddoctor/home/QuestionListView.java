/*
 * Shows a paged, pull-to-refresh list of questions with a horizontal row of experts as the list
 * header. The question list loads only after setQuestionType picks the source. That call resets
 * the offset, covers the list with a loading overlay and posts the first request. Scrolling to the
 * end posts the next page, and onResponse or onErrorResponse hands the results back to the
 * adapter. The shared fields mOffset and mIsDataLoading keep page requests in order, so only one
 * is in flight at a time. The expert row is fetched once at construction and again on each
 * refresh.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.activity.HotDoctorActivity;
import com.taltatia.ddoctor.model.ExpertInfo;
import com.taltatia.ddoctor.model.ExpertListBean;
import com.taltatia.ddoctor.model.Question;
import com.taltatia.ddoctor.question.QuestionDetailsActivity;
import com.taltatia.ddoctor.slide.IntentUtils;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.taltatia.ddoctor.view.LoadingView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionListView extends FrameLayout implements Response.Listener<NewQuestionDoc>,
        Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    public static final int QUESTION_NORMAL = 100;
    public static final int QUESTION_NO_REPLY = 101;
    /**
     * Serves as both the request limit and the step by which mOffset moves, so offsets run 0, 10,
     * 20 and so on.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Limit sent to the expert list request; the row shows at most this many experts plus a
     * trailing "more" item.
     */
    private static final int EXPERT_COUNT = 15;
    private ListView listView;
    private NewQuestionAdapter mListAdapter;
    private RelativeLayout footerview;

    private TextView footerviewTxt;
    private ProgressBar progressBar;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Adapter index of the last visible question, as computed in onScroll; onScrollStateChanged
     * compares it with the adapter count to detect the end of the list.
     */
    private int mLastItemIndex;
    private Context mContext;
    private LinearLayout mExpertLayout;
    /**
     * Scratch reference reused for each inflated expert item while building the header row.
     */
    private View mExpertItem;
    private int isHeaderView;
    private LoadingView mLoadingView;

    /**
     * Start index of the page most recently requested; 0 means the next response replaces the list
     * instead of appending.
     */
    private int mOffset = 0;
    private int mQuestionType = QUESTION_NORMAL;
    /**
     * True from the moment a page request is posted until either callback runs, so scrolling
     * cannot post a second request meanwhile.
     */
    private boolean mIsDataLoading = false;

    public QuestionListView(Context context) {
        super(context);
        init(context);
    }

    public QuestionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuestionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Resets paging so the response for this type clears the adapter, then shows the overlay that
     * onResponse or onErrorResponse removes.
     */
    public void setQuestionType(int type) {
        mQuestionType = type;
        mOffset = 0;
        showLoadingView();
        request();
    }

    /**
     * Builds the view tree and wires listeners, but loads only the expert header; the question
     * list waits for setQuestionType.
     */
    private void init(Context context) {
        mContext = context;
        setBackgroundColor(0xFFECECEC);
        LayoutInflater.from(context).inflate(R.layout.question_list_layout, this);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setColorScheme(R.color.color1, R.color.color2,
                R.color.color3, R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);
        // The footer spinner starts INVISIBLE rather than GONE, so it still occupies a list row;
        // onScroll's arithmetic depends on that row.
        mListAdapter = new NewQuestionAdapter(context);
        //加载数据的菊花和（正在加载...）
        footerview = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
                R.layout.item_footer_view, null);
        footerviewTxt = (TextView) footerview.findViewById(R.id.txtData);
        footerviewTxt.setText("正在加载...");
        progressBar = (ProgressBar) footerview.findViewById(R.id.progress_bar);
        footerview.setVisibility(INVISIBLE);

        listView = (ListView) findViewById(R.id.list_view);
        mExpertLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.expert_layout, null);
        // Header and footer are added before setAdapter, which older ListView versions require;
        // passing false makes neither row selectable or clickable.
        listView.addHeaderView(mExpertLayout, null, false);
        listView.addFooterView(footerview, null, false);
        listView.setAdapter(mListAdapter);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);
        requestExpert();
    }

    /**
     * Posts one page request. The token is sent only when logged in, and offset and limit select
     * the page. QUESTION_NORMAL uses the v4 list endpoint, and any other type value uses the
     * no-reply endpoint.
     */
    private void request() {
        // Set before the asynchronous post so a scroll event arriving before the response does not
        // trigger another page.
        mIsDataLoading = true;
        Map<String, String> params = new HashMap<String, String>();
        if (Config.isLogin(getContext())) {
            params.put("DUID", Config.getUserToken(getContext()));
        }
        params.put("offset", String.valueOf(mOffset));
        params.put("limit", String.valueOf(PAGE_SIZE));
        String url = mQuestionType == QUESTION_NORMAL ? "https://app.petclinic.example/question/v4/list" :
                "https://app.petclinic.example/question/v1/listnoreply";
        NetworkRequest.post(url, params, NewQuestionDoc.class, this, this);
    }

    /**
     * Fetches the first EXPERT_COUNT experts and rebuilds the header row. A null response or null
     * data leaves the row untouched. An empty list or a network error detaches the header.
     */
    private void requestExpert() {
        String expertUrl = "https://app.petclinic.example/expert/v1/list";
        Map<String, String> params = new HashMap<>();
        params.put("offset", String.valueOf("0"));
        params.put("limit", String.valueOf(EXPERT_COUNT));
        NetworkRequest.post(expertUrl,
                params,
                ExpertListBean.class,
                new Response.Listener<ExpertListBean>() {
                    @Override
                    public void onResponse(ExpertListBean response) {
                        if (response != null && response.data != null) {
                            if (response.data.expertlist.size() > 0) {
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                                lp.rightMargin = Utils.dp2px(22.0f);
                                final LinearLayout expertlayout = (LinearLayout) mExpertLayout.findViewById(R.id.expert_layout);
                                // Clears previous items so a refresh replaces the row instead of
                                // appending a second copy.
                                expertlayout.removeAllViews();
                                mExpertLayout.findViewById(R.id.btn_more_wenzi).setOnClickListener(mMoreDoctor);
                                for(int i=0;i<response.data.expertlist.size();i++) {
                                    mExpertItem = LayoutInflater.from(getContext()).inflate(R.layout.expert_layout_item, null);
                                    TextView doctor_name = (TextView) mExpertItem.findViewById(R.id.doctor_name);
                                    // Name and location are set only when non-empty; otherwise the
                                    // layout's default text remains.
                                    if(response.data.expertlist.get(i).rname!=null&&!response.data.expertlist.get(i).rname.isEmpty()){
                                        doctor_name.setText(response.data.expertlist.get(i).rname);
                                    }
                                    TextView location = (TextView) mExpertItem.findViewById(R.id.text_location);
                                    if(response.data.expertlist.get(i).location!=null&&!response.data.expertlist.get(i).location.isEmpty()) {
                                        location.setText(response.data.expertlist.get(i).location);
                                    }
                                    CircleImageView useravatar = (CircleImageView) mExpertItem.findViewById(R.id.user_icon);
                                    final String avatarUrl = Utils.getThumbImageUrl(response.data.expertlist.get(i).ravatar);
                                    NetworkRequest.getImageLoader().get(avatarUrl,
                                            ImageLoader.getImageListener(useravatar,
                                                    R.drawable.ic_gdf_gray_small,
                                                    R.drawable.ic_gdf_gray_small));
                                    // The ExpertInfo is stored on the item view so the click
                                    // listener below can read it back from the clicked view.
                                    mExpertItem.setTag(R.id.expert_tag, response.data.expertlist.get(i));
                                    mExpertItem.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ExpertInfo item = (ExpertInfo) v.getTag(R.id.expert_tag);
                                            //如果不是自己
                                            if (item.uid != Config.getUserId(mContext)) {
                                                //跳转到医生首页
                                                Intent it = new Intent();
                                                it.putExtra("seeuid", item.uid);
                                                it.setClass(getContext(), UserInfoActivity.class);
                                                getContext().startActivity(it);
                                            }
                                        }
                                    });
                                    expertlayout.addView(mExpertItem, lp);
                                }
                                // After the experts comes a "more" item, with red text, a hidden
                                // location and a fixed icon, that opens the hot doctor list.
                                mExpertItem = LayoutInflater.from(getContext()).inflate(R.layout.expert_layout_item, null);
                                TextView name = (TextView) mExpertItem.findViewById(R.id.doctor_name);
                                name.setTextColor(getResources().getColor(R.color.red));
                                name.setText("更多...");
                                mExpertItem.findViewById(R.id.text_location).setVisibility(View.INVISIBLE);
                                CircleImageView useravatar = (CircleImageView) mExpertItem.findViewById(R.id.user_icon);
                                useravatar.setImageResource(R.drawable.icon_more_yuan);
                                useravatar.setOnClickListener(mMoreDoctor);
                                expertlayout.addView(mExpertItem, lp);
                                isHeaderView = 1;
                                // Re-attaches the header if an earlier empty or failed load
                                // removed it.
                                if (listView.getHeaderViewsCount() <= 0)
                                    listView.addHeaderView(mExpertLayout);
                            } else {
                                listView.removeHeaderView(mExpertLayout);
                                isHeaderView = 0;
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listView.removeHeaderView(mExpertLayout);
                        isHeaderView = 0;
                    }
                });
    }

    @Override
    public void onRefresh() {
        // Shown at once, because refresh may also be triggered from code, not only by a swipe
        // gesture.
        mRefreshLayout.setRefreshing(true);
        // The offset is reset even when offline, so the next successful response replaces the
        // list.
        mOffset = 0;
        boolean isNetConnected = Utils.isWifiConnected(getContext()) || Utils.isNetworkConnected(getContext());
        if (!isNetConnected) {
            Utils.showToast(getContext(), "网络不给力～～");
            mRefreshLayout.setRefreshing(false);
        } else {
            // Reloads both the expert row and the first question page; each finishes through its
            // own callbacks.
            requestExpert();
            request();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions count header rows, so the header count is subtracted to get the
        // adapter index. With the expert header present, position 1 maps to item 0.
        Question question = mListAdapter.getItem(position - listView.getHeaderViewsCount());
        Context context = getContext();
        // A qid of -1 marks a topic entry. Its Question fields are sent to TopicActivity under
        // other extra names: sex becomes member_count, rate becomes blue_count, isread becomes
        // red_count and name becomes blue_content.
        if (question.qid == -1) {
            Intent intent = new Intent(context, TopicActivity.class);
            String url = question.avatar;
            // The leading slash is stripped because the base address already ends in one, so
            // "/t/5" becomes "t/5" and the joined URL has a single slash.
            if (!TextUtils.isEmpty(url) && (url.charAt(0) == '/')) {
                url = url.substring(1);
            }
            url = "https://app.petclinic.example/" + url;
            Bundle extras = new Bundle();
            extras.putString("topic_url", url);
            extras.putLong("update_time", question.create_time);
            extras.putInt("member_count", question.sex);
            extras.putInt("blue_count", question.rate);
            extras.putInt("red_count", question.isread);
            extras.putLong("topic_id", question.tid);
            extras.putString("red_content", question.redContent);
            extras.putString("blue_content", question.name);
            intent.putExtras(extras);
            IntentUtils.getInstance().startActivity(context, intent);
        } else {
            Intent intent = new Intent(context, QuestionDetailsActivity.class);
            intent.putExtra("question_id", question.qid);
            IntentUtils.getInstance().startActivity(context, intent);
        }
    }

    /**
     * Rolls the offset back by one page so the next scroll retries the failed page. For example, a
     * failure at offset 20 sets it to 10, and the next end-of-list scroll asks for 20 again. At
     * offset 0 it stays at 0.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        if (mOffset >= PAGE_SIZE) {
            mOffset -= PAGE_SIZE;
        }
        // Every indicator is cleared here, as in onResponse, so the view never stays in the
        // loading state.
        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
        hideLoadingView();
        footerview.setVisibility(INVISIBLE);
    }

    @Override
    public void onResponse(NewQuestionDoc questionDoc) {
        if (questionDoc != null && questionDoc.data != null) {
            List<Question> questionList = questionDoc.data.questions;
            // A first-page response, after setQuestionType, a refresh or a retry at offset 0,
            // replaces the list; later pages are appended.
            if (mOffset == 0) {
                mListAdapter.clear();
            }
            // An empty or missing page appends nothing but still ends the load below.
            if (questionList != null && questionList.size() > 0) {
                mListAdapter.addData(questionList);
            }
        }
        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
        hideLoadingView();
        footerview.setVisibility(INVISIBLE);
    }

    // 监听AbsListView滚动状态值
    @Override
    public void onScrollStateChanged(AbsListView view,
                                     int scrollState) {
        // Loads the next page only when scrolling has stopped, the last question is visible and no
        // request is pending.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mLastItemIndex == mListAdapter.getCount()
                && !mIsDataLoading) {
            // 加载下一页
            mOffset += PAGE_SIZE;
            footerview.setVisibility(View.VISIBLE);
            request();
        }
    }

    // 计算滚动时最后一项的索引值
    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // 计算最后一个可见条目的索引
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
    }

    /**
     * Creates the overlay lazily and adds it last, so it draws over the list and fills the whole
     * view.
     */
    private void showLoadingView() {
        Context context = getContext();
        if (mLoadingView == null) {
            mLoadingView = new LoadingView(context);
            mLoadingView.setBackgroundColor(getResources().getColor(R.color.background_color));
        }
        // A view that already has a parent cannot be added again, so any existing parent link is
        // removed first.
        ViewParent viewParent = mLoadingView.getParent();
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeView(mLoadingView);
        }
        addView(mLoadingView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Detaches the overlay and drops the reference, so the next showLoadingView builds a fresh
     * one.
     */
    private void hideLoadingView() {
        if (mLoadingView != null) {
            ViewParent viewParent = mLoadingView.getParent();
            if (viewParent != null) {
                ((ViewGroup) viewParent).removeView(mLoadingView);
            }
            mLoadingView = null;
        }
    }

    /**
     * Opens the user page for the ExpertInfo stored under expert_tag on the clicked view.
     */
    private final OnClickListener usericonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent();
            it.putExtra("seeuid", ((ExpertInfo) v.getTag(R.id.expert_tag)).uid);
            it.setClass(getContext(), UserInfoActivity.class);
            getContext().startActivity(it);
        }
    };
    /**
     * Shared by the header's "more" button and the trailing "more" item's icon; both open the hot
     * doctor list.
     */
    private final OnClickListener mMoreDoctor = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent();
            it.setClass(getContext(), HotDoctorActivity.class);
            getContext().startActivity(it);
        }
    };
}
