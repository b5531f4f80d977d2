/*
 * Shows one topic's articles in a list below a banner header. A footer holds "ask" buttons and
 * tiles for related topics. request posts the topic id, and onResponse fills the adapter, banner,
 * title and related-topic tiles. A tile opens another instance of this screen for that topic.
 * Tapping an article opens a web page, using the article's adapter index as the request code, so
 * onActivityResult can update that row's favourite flag. While the list scrolls, onScroll changes
 * the alpha of a mutated copy of the title-bar background. This makes the bar transparent over the
 * banner and opaque once the banner is scrolled away.
 */
package com.taltatia.ddoctor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.adapter.TopicArticleListAdapter;
import com.taltatia.ddoctor.ask.AskActivity;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.health.CouponWebActivity;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.FindFragmentModel;
import com.taltatia.ddoctor.model.TopiclDetailListModel;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopicDetailsListActivity extends BaseActivity implements Response.Listener<TopiclDetailListModel>, SwipeRefreshLayout.OnRefreshListener,
Response.ErrorListener, View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    private SwipeRefreshLayout mRefreshLayout;
    private String mTopicId;
    private ListView mlistView;
    private TopicArticleListAdapter mListAdapter;
    private ImageView mBackImageView;
    private NetworkImageView picView;
    private View mFooterLayout;
    private View mHeaderView;
    private View mTopicItem;
    private ImageView noNet;
    private LinearLayout mTopicLayout;
    /**
     * Detail rows from the latest response, replaced on each response.
     */
    public List<TopiclDetailListModel.DetailsData> mTopicDetailList;
    private List<FindFragmentModel.TopicData> mTopicList;
    private TextView titleName;
    private View titleLine;
    private Drawable bkgDr;
    /**
     * Title-bar background drawable, mutated in onCreate so its alpha can change without affecting
     * other users of the same drawable.
     */
    private Dialog dialog;
    /**
     * Nothing in this class sets mOffset to anything but 0, so every non-empty detail list
     * replaces the previous rows in onResponse.
     */
    private int mOffset = 0;
    private ImageLoader mImageLoader = NetworkRequest.getImageLoader();

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout_notitle);

        Intent intent = getIntent();
        if (intent != null) {
            mTopicId = intent.getStringExtra("topic_id");
        }
        View mTitleLayout = findViewById(R.id.list_title_layout);
        mTitleLayout.setVisibility(View.VISIBLE);

        mBackImageView = (ImageView) findViewById(R.id.left_button);
        titleName = (TextView) mTitleLayout.findViewById(R.id.title_name);
        titleLine = mTitleLayout.findViewById(R.id.title_line);
        bkgDr = mTitleLayout.getBackground().mutate();

        mHeaderView = LayoutInflater.from(this).inflate(R.layout.topic_details_listhearder, null);
        picView = (NetworkImageView) mHeaderView.findViewById(R.id.topic_detail_pic);

        mFooterLayout = LayoutInflater.from(this).inflate(R.layout.topic_details_listfooter, null);
        mFooterLayout.findViewById(R.id.ask_doctor).setOnClickListener(this);
        mFooterLayout.findViewById(R.id.ask_dogfriend).setOnClickListener(this);
        mTopicLayout = (LinearLayout) mFooterLayout.findViewById(R.id.topic_layout);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setColorScheme(R.color.main_color, R.color.color2, R.color.color3, R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);
        mlistView = (ListView) findViewById(R.id.list_view);

        // The adapter is set only after any header and footer are added below. If the device is
        // offline, it is set without them.
        mListAdapter = new TopicArticleListAdapter(this, -1);
        mlistView.setOnItemClickListener(this);
        mlistView.setOnScrollListener(this);
        mlistView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        showLoadingView();
        noNet = (ImageView) findViewById(R.id.panel_kongyemian);
        // Online, the header and footer are added as non-selectable rows and the title bar starts
        // fully transparent. Offline, they are left out and the offline image and a white back
        // icon are shown; a later refresh adds them.
        if (Utils.isNetworkConnected(this)) {
            mlistView.addHeaderView(mHeaderView, null, false);
            mlistView.addFooterView(mFooterLayout, null, false);
            bkgDr.setAlpha(0);
            request();
        } else {
            hideLoadingView();
            noNet.setImageResource(R.drawable.loading_duanwang);
            noNet.setVisibility(View.VISIBLE);
            mBackImageView.setImageResource(R.drawable.icon_back_white);
        }
        mlistView.setAdapter(mListAdapter);
    }

    private void request() {
        noNet.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<String, String>();
        if (Config.isLogin(this)) {
            // The user token is sent only for a logged-in user. Topicid is always sent and may be
            // null if the intent lacked "topic_id".
            params.put("DUID", "" + Config.getUserToken(this));
        }
        params.put("topicid", mTopicId);
        NetworkRequest.post("http://app.example/wiki/v1/topicdetails?", params, TopiclDetailListModel.class, this, this);
        // The loading view and spinner are cleared as soon as the request is posted, before the
        // response arrives.
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoadingView();
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        mOffset = 0;
        if (Utils.isNetworkConnected(this)) {

            // No header means the screen was created offline. The adapter is detached so the
            // header and footer can be added, then reattached so the list wraps it with them.
            if (mlistView.getHeaderViewsCount() <= 0) {
                mlistView.setAdapter(null);
                mlistView.addHeaderView(mHeaderView, null, false);
                mlistView.addFooterView(mFooterLayout, null, false);
                mlistView.setAdapter(mListAdapter);
            }
            request();
        } else {
            Utils.showToast(this, R.string.network_invalid);
            mRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        // Both ask buttons need the network. Without it, a toast is shown and nothing opens.
        if (!Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.network_invalid);
        } else {
            switch (v.getId()) {
                case R.id.ask_doctor:
                    askperson(R.id.ask_doctor);
                    break;
                case R.id.ask_dogfriend:
                    askperson(R.id.ask_dogfriend);
                    break;
                default:
                    break;
            }
        }

    }

    private void askperson(int id) {
        // Guests are sent to the login screen with a hint toast. Logged-in users get AskActivity
        // for the doctor button and EditPostActivity otherwise, each with its own analytics event
        // and a slide-up transition.
        if (!Config.isLogin(this)) {
            Intent intent = new Intent();
            Utils.showToast(this, R.string.login_guide_tip);
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            if (id == R.id.ask_doctor) {
                intent.setClass(this, AskActivity.class);
                MobclickAgent.onEvent(this, "event_zhuanti_goask");
            } else {
                intent.setClass(this, EditPostActivity.class);
                MobclickAgent.onEvent(this, "event_zhuanti_goaskfriend");
            }
            startActivity(intent);
            overridePendingTransition(R.anim.push_bottom_in, R.anim.animation_no);
        }
    }

    @Override
    public void onResponse(TopiclDetailListModel response) {
        if (response != null && response.data != null) {
            mTopicDetailList = response.data.details;
            mTopicList = response.data.topics;
            titleName.setText(response.data.topictitle);
            // The list and banner change only when the detail list is non-empty. An empty or
            // missing list leaves the previous rows and banner showing.
            if (mTopicDetailList != null && mTopicDetailList.size() > 0) {
                if (mOffset == 0) {
                    mListAdapter.clear();
                }
                mListAdapter.addData(mTopicDetailList);
                picView.setImageUrl(response.data.banner, mImageLoader);
            }
            if (response.data.topics != null && response.data.topics.size() > 0) {
                // Old tiles are removed first so a refresh does not duplicate them. Each tile is
                // 150×88dp with a 10dp right margin.
                mTopicLayout.removeAllViews();
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(Utils.dp2px(this, 150), Utils.dp2px(this, 88));
                lp.rightMargin = Utils.dp2px(this, 10);
                for (int i = 0; i < response.data.topics.size(); i++) {
                    mTopicItem = LayoutInflater.from(this).inflate(R.layout.topic_details_list_footer, null);
                    NetworkImageView imageview = (NetworkImageView) mTopicItem.findViewById(R.id.image_view);
                    imageview.setDefaultImageResId(R.drawable.loading_jiazaizhong);
                    imageview.setImageUrl(response.data.topics.get(i).pic, mImageLoader);
                    // The tile's TopicData is stored as its tag so the shared click handler knows
                    // which topic was tapped.
                    mTopicItem.setTag(R.id.topic_tag, response.data.topics.get(i));
                    mTopicItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FindFragmentModel.TopicData item =
                                    (FindFragmentModel.TopicData) (v.getTag(R.id.topic_tag));
                            Intent it = new Intent();
                            // The numeric id is sent as a String because this activity reads
                            // "topic_id" with getStringExtra.
                            it.putExtra("topic_id", String.valueOf(item.id));
                            it.putExtra("topic_name", item.name);
                            it.setClass(TopicDetailsListActivity.this, TopicDetailsListActivity.class);
                            startActivity(it);
                            MobclickAgent.onEvent(TopicDetailsListActivity.this, "event_zhuanti_other");
                        }
                    });
                    mTopicLayout.addView(mTopicItem, lp);
                }
            }
        } else {
            Utils.showToast(this, "数据解析错误！");
        }
        mRefreshLayout.setRefreshing(false);
        hideLoadingView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header occupies position 0, so the article is at position - 1. The header and footer
        // were added as non-selectable, so taps land on article rows.
        TopiclDetailListModel.DetailsData item =
                mListAdapter.getItem(position - 1);
        Intent it = new Intent(this, CouponWebActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("topic_detail_item", item);
        it.putExtra("from", 500);
        it.putExtras(mBundle);
        // The request code is the adapter index, so onActivityResult can find the same row.
        startActivityForResult(it, position - 1);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any positive result marks the row as favourited. RESULT_OK is -1, so the second branch
        // unfavourites the row on -1, while 0 (cancelled) leaves it as is. A result of 111 counts
        // as positive: it marks the row as favourited and then reloads the topic.
        if (requestCode >= 0 && resultCode > 0) {
            mListAdapter.getItem(requestCode).hasfavor = 1;
            mListAdapter.notifyDataSetChanged();
        } else if (requestCode >= 0 && resultCode == RESULT_OK) {
            mListAdapter.getItem(requestCode).hasfavor = 0;
            mListAdapter.notifyDataSetChanged();
        }
        if (resultCode == 111) {
            onRefresh();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    // Fades the title bar in as the header image scrolls out of view
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View itemView = view.getChildAt(0);
        if (itemView != null) {
            int scrollY = 0;

            // Once the header row is off screen, the bar is fully opaque with the dark back icon
            // and the title shown.
            if (firstVisibleItem >= 1) {
                bkgDr.setAlpha(255);
                mBackImageView.setImageResource(R.drawable.icon_back);
                titleName.setVisibility(View.VISIBLE);
                titleLine.setVisibility(View.VISIBLE);
            } else {
                // The distance the header has scrolled up, taken from the top of the first child.
                scrollY = Math.abs(itemView.getTop());
                if (scrollY > Utils.dp2px(60)) {
                    // The alpha rises with scroll distance over 80dp and is capped at 1. Example:
                    // at 70dp, f = 0.875, so alpha ≈ 223.
                    float f = (float) scrollY / Utils.dp2px(80);
                    if (f > 1) {
                        f = 1;
                    }
                    bkgDr.setAlpha((int) (f * 255));
                    mBackImageView.setImageResource(R.drawable.icon_back);
                    titleName.setVisibility(View.VISIBLE);
                    titleLine.setVisibility(View.VISIBLE);

                } else if (scrollY < Utils.dp2px(180)) {
                    // This branch runs only at 60dp or less, so scrollY minus 100dp is always
                    // negative. That makes f = 0 and keeps the bar transparent, with the white
                    // back icon and the title hidden.
                    scrollY = scrollY - Utils.dp2px(100);
                    float f = (float) scrollY / Utils.dp2px(80);
                    if (scrollY < 0) {
                        f = 0;
                    }
                    bkgDr.setAlpha((int) (f * 255));
                    mBackImageView.setImageResource(R.drawable.icon_back_white);
                    titleName.setVisibility(View.INVISIBLE);
                    titleLine.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
