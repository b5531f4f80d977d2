/*
 * Shows one topic as a header card followed by a paged list of posts, which can be switched
 * between a hot listing and a newest listing. getList sends the request, and its callback parses a
 * page into a list. The callback also stores the paging cursor (maxtime, offset) and the topic
 * header in fields, then hands the list to TopicDetailAdapter and refreshes the title and the
 * switch. As the list scrolls, animHeader fades in the title bar and shows a floating copy of the
 * hot/new switch once the header card has scrolled past. Hot/new taps go out through EventBus and
 * come back to this same activity, so it has to stay registered from onCreate to onDestroy.
 */
package com.taltatia.ddoctor.topic.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseRecyclerAdapter;
import com.taltatia.ddoctor.base.widget.refreshlayout.IRefreshLayoutHeaderListener;
import com.taltatia.ddoctor.base.widget.refreshlayout.IVerticalRefreshListener;
import com.taltatia.ddoctor.base.widget.refreshlayout.ZoomRefreshLayout;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
import com.taltatia.ddoctor.topic.event.FollowUserEvent;
import com.taltatia.ddoctor.topic.event.TopicSubmitSuccessEvent;
import com.taltatia.ddoctor.topic.event.TopicSwitchEventModel;
import com.taltatia.ddoctor.topic.model.TopicModel;
import com.taltatia.ddoctor.topic.model.TopicTagModel;
import com.taltatia.ddoctor.topic.model.TopicTopModel;
import com.taltatia.ddoctor.topic.request.TopicDetailRequest;
import com.taltatia.ddoctor.topic.widget.TopicCardView;
import com.taltatia.ddoctor.topic.widget.TopicDetailTitleBar;
import com.taltatia.ddoctor.topic.widget.TopicSwitchView;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopicDetailActivity extends BaseActivity implements TopicSwitchView.ITopicSwitchViewListener, IRefreshLayoutHeaderListener, View.OnClickListener {
    private TopicDetailAdapter topicDetailAdapter;
    private TopicDetailTitleBar topicDetailTitleBar;
    private TopicSwitchView topicSwitchView;
    /**
     * Topic id read from the launching intent and sent with every list request.
     */
    private String tid;
    private TopicTopModel topicTopModel;
    /**
     * Paging cursor from the last response; bottom loads send both values back, while top loads
     * reset offset and omit maxtime.
     */
    private long maxtime;
    private long offset;
    private ZoomRefreshLayout zoomRefreshLayout;
    /**
     * How far the header card can scroll before the title bar is fully shown; animHeader sets it,
     * and it stays 0 until the first scroll, so an early scrollToTop goes to the very top.
     */
    private int headerOffset = 0;

    /**
     * Maps how far the first card's inner view has scrolled up to a title bar percent. Example: a
     * 600 px header root, a 120 px title bar and an 80 px card switch give headerOffset 400; an
     * inner top of -200 gives p 0.5, so the bar is half shown and the floating switch stays hidden
     * until p reaches 1.
     */
    private void animHeader() {
        if (topicDetailTitleBar == null) {
            return;
        }
        // When the adapter is empty or the header card is off screen, the bar is fully shown and
        // the floating switch takes the place of the card's own switch.
        if (topicDetailAdapter != null && topicDetailAdapter.getItemCount() != 0) {
            int first = zoomRefreshLayout.getLayoutManager().findFirstVisibleItemPosition();
            if (first == 0) {
                // The cast holds because the adapter only ever creates TopicCardView rows.
                TopicCardView topicCardView = (TopicCardView) zoomRefreshLayout.getView(first);
                if (topicCardView != null && topicCardView.topicHeaderViewRoot != null) {
                    headerOffset = topicCardView.topicHeaderViewRoot.getHeight() - topicDetailTitleBar.getHeight() - topicCardView.topicHeaderSwitchView.getHeight();
                    View view = topicCardView.getInnerView();
                    float p = (-(float) view.getTop()) / headerOffset;
                    if (p <= 0.0f) {
                        topicDetailTitleBar.setPercent(0.0f);
                        topicSwitchView.setVisibility(View.GONE);
                    } else if (p >= 1.0f) {
                        topicDetailTitleBar.setPercent(1.0f);
                        topicSwitchView.setVisibility(View.VISIBLE);
                    } else {
                        topicDetailTitleBar.setPercent(p);
                        topicSwitchView.setVisibility(View.GONE);
                    }
                } else {
                    topicDetailTitleBar.setPercent(0.0f);
                    topicSwitchView.setVisibility(View.GONE);
                }
            } else {
                topicDetailTitleBar.setPercent(1.0f);
                topicSwitchView.setVisibility(View.VISIBLE);
            }
        } else {
            topicDetailTitleBar.setPercent(1.0f);
            topicSwitchView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void getBundle() {
        super.getBundle();
        // Without extras, tid stays null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            tid = bundle.getString("BUNDLE_TID");
        }
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_topic_detail);
        topicSwitchView = (TopicSwitchView) findViewById(R.id.header_switch);
        // isHot starts true, so the first page is the hot list; no topic tag is passed because
        // topicTopModel is null until the first response.
        topicSwitchView.setSwitch(isHot,null);
        topicSwitchView.setITopicSwitchViewListener(this);
        topicDetailTitleBar = (TopicDetailTitleBar) findViewById(R.id.title_bar);
        topicDetailTitleBar.setShareOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share does nothing until a top load has set topicTopModel; the title and single
                // description wrap the topic title in # signs, and the link carries the tid and
                // type.
                if (topicTopModel != null) {
                    ShareItem shareItem = new ShareItem();
                    shareItem.shareType = "topic_share";
                    shareItem.shareTitle = getString(R.string.topic_share_title) + "#" + topicTopModel.title + "#";
                    shareItem.shareSingleDesc = getString(R.string.topic_share_title) + "#" + topicTopModel.title + "#";
                    shareItem.shareDesc = topicTopModel.sub_title;
                    shareItem.shareUrl = "http://topic-share.example/weixinh5/theme/page?tid=" + topicTopModel.tid + "&type="
                            + topicTopModel.type;
                    shareItem.shareImageUrl = topicTopModel.pic_url;
                    shareItem.id = topicTopModel.tid;
                    SharePDPopupWindow shareDialog = new SharePDPopupWindow(TopicDetailActivity.this, shareItem);
                    shareDialog.show();
                }
            }
        });
        // The bar starts hidden; animHeader sets it from then on as the list scrolls.
        topicDetailTitleBar.setPercent(0.0f);
        topicDetailTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToTop();
            }
        });
        zoomRefreshLayout = (ZoomRefreshLayout) findViewById(R.id.list);
        zoomRefreshLayout.addIRefreshLayoutListener(this);
        zoomRefreshLayout.setOnVerticalRefreshListener(verticalRefreshListener);
        topicDetailAdapter = new TopicDetailAdapter(this);
        zoomRefreshLayout.setAdapter(topicDetailAdapter);
        // First page request; the progress indicator is hidden again in either updateUI or
        // onError.
        showProgress();
        getList(true);
    }

    @Subscribe
    public void setFollowUserEvent(final FollowUserEvent event) {

        if (topicDetailAdapter != null) {
            // Every TopicModel whose author uid matches the event's uid gets the new follow state,
            // so all posts by that author change together.
            topicDetailAdapter.updateWithFilter(new BaseRecyclerAdapter.Filter<Object>() {
                @Override
                public boolean equal(int index, Object o) {
                    if (o instanceof TopicModel) {
                        TopicModel data = (TopicModel) o;
                        if (data.uid == event.uid) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void update(int index, Object o) {
                    super.update(index, o);
                    if (o instanceof TopicModel) {
                        TopicModel data = (TopicModel) o;
                        data.hasfollow = event.hasfollow;

                    }
                }
            });
        }
    }

    private boolean isHot = true;

    /**
     * With fromTop true, the first page is reloaded: offset is reset to 0 and maxtime is not sent.
     * With fromTop false, loading continues from the cursor stored by the previous response. Pages
     * hold 10 items, and type is "0" for hot and "1" for new.
     */
    private void getList(final boolean fromTop) {

        TopicDetailRequest topicDetailRequest = new TopicDetailRequest();
        topicDetailRequest.addPostParam("DUID", Config.getUserToken(this));
        topicDetailRequest.addPostParam("tid", tid);
        topicDetailRequest.addPostParam("type", isHot ? "0" : "1");
        topicDetailRequest.addPostParam("limit", "10");
        if (!fromTop) {
            topicDetailRequest.addPostParam("maxtime", "" + maxtime);
            topicDetailRequest.addPostParam("offset", "" + offset);
        } else {
            offset = 0;
            topicDetailRequest.addPostParam("offset", "" + offset);
        }

        netUtil.AsyncString(topicDetailRequest, new StringRequestCallBack() {
            // Per-request buffer; the list built in parseJson is what updateUI passes to the
            // adapter.
            ArrayList<Object> arrayList = new ArrayList<Object>();
            boolean mHasMore;

            @Override
            public void parseJson(JSONObject jsonObject, boolean fromCache) throws Exception {
                super.parseJson(jsonObject, fromCache);
                JSONArray jsonArray = jsonObject.optJSONObject("data").optJSONArray("list");
                // Each response overwrites the cursor, so the next bottom load continues after
                // this page.
                maxtime = jsonObject.optJSONObject("data").optLong("maxtime");
                offset = jsonObject.optJSONObject("data").optLong("offset");
                mHasMore = jsonObject.optJSONObject("data").optBoolean("hasMore");
                // Only top loads replace topicTopModel; bottom loads keep the header from the last
                // top load and add posts only.
                if (fromTop) {
                    JSONObject topJsonObject = jsonObject.optJSONObject("data").optJSONObject("topic");
                    if (topJsonObject != null) {
                        topicTopModel = new TopicTopModel(topJsonObject);
                        topicTopModel.isHot = isHot;
                        arrayList.add(topicTopModel);
                    }
                }
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    TopicModel topicModel = new TopicModel(jsonArray.optJSONObject(i));
                    // Each post is given the topic title so its card can show it.
                    if (topicTopModel != null) {
                        topicModel.topicTitle = topicTopModel.title;
                    }
                    arrayList.add(topicModel);
                }

            }

            @Override
            public void updateUI(String response, boolean fromCache) {
                super.updateUI(response, fromCache);
                // Runs before the adapter update so the switch tag reflects a topic header that
                // was just loaded.
                refreshSwitch();
                topicDetailAdapter.updateUI(fromTop, false, mHasMore, zoomRefreshLayout, arrayList, false);
                if (topicTopModel != null && fromTop) {
                    topicDetailTitleBar.setTitle(topicTopModel.title);
                }
                // A reload jumps back so the new first page starts at the header.
                if (fromTop) {
                    scrollToTop();
                }
                hideProgress();
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                hideProgress();
            }
        });
    }

    private void scrollToTop() {
        int firstPosition = zoomRefreshLayout.getLayoutManager().findFirstVisibleItemPosition();
        // When far down the list, this jumps to item 0 scrolled up by exactly headerOffset, so the
        // header stays collapsed under the title bar. When the header card is visible, it only
        // removes the scroll beyond headerOffset: with headerOffset 400, an inner top of -550
        // becomes offset -400, while an inner top of -150 gives offset -150.
        if (firstPosition != 0) {
            zoomRefreshLayout.scrollToPositionWithOffset(0, -headerOffset);
        } else {
            TopicCardView topicCardView = (TopicCardView) zoomRefreshLayout.getView(0);
            if (topicCardView != null) {
                int top = -topicCardView.getInnerView().getTop();
                zoomRefreshLayout.scrollToPositionWithOffset(0, -(top >= headerOffset ? headerOffset : top));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is needed before any hot/new tap, because those taps only post events that
        // this activity itself handles.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the handlers from touching views of a destroyed activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * After a post is submitted, this switches to the new listing and reloads from the top.
     */
    @Subscribe
    public void TopicSubmitSuccessEvent(TopicSubmitSuccessEvent topicSubmitSuccessEvent) {
        showProgress();
        isHot = false;
        refreshSwitch();
        getList(true);
    }

    @Subscribe
    public void onTopicSwitchEventModel(TopicSwitchEventModel topicSwitchEventModel) {
        showProgress();
        isHot = topicSwitchEventModel.isHot;
        refreshSwitch();
        getList(true);
    }

    /**
     * Builds the selected "#title#" tag for the switch; until a topic header has loaded, the
     * switch view is left unchanged.
     */
    private void refreshSwitch() {
        if (topicTopModel != null) {
            TopicTagModel topicTagModel = new TopicTagModel();
            topicTagModel.tid = topicTopModel.tid;
            topicTagModel.title = String.format("#%s#", topicTopModel.title);
            topicTagModel.selected = true;
            topicSwitchView.setSwitch(isHot, topicTagModel);
        }

    }

    @Override
    public void onHotClicked() {
        // Posting instead of handling directly means every subscriber to this event, this activity
        // included, receives the switch.
        EventBus.getDefault().post(new TopicSwitchEventModel(true));
    }

    @Override
    public void onNewClicked() {
        EventBus.getDefault().post(new TopicSwitchEventModel(false));
    }

    private IVerticalRefreshListener verticalRefreshListener = new IVerticalRefreshListener() {

        // Pull-down reloads page one, and reaching the bottom loads the next page from the stored
        // cursor.
        @Override
        public void onTopLoad() {
            getList(true);
        }

        @Override
        public void onBottomLoad() {
            getList(false);
        }

        @Override
        public void onNoMoreLoad(boolean isShow) {

        }

        // Each scroll step recomputes the title bar and floating switch state.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            animHeader();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    };

    /**
     * Passes the refresh layout's pull animation to the header card when it is on screen.
     */
    @Override
    public void onAnim(float top, int state) {
        TopicCardView topicCardView = (TopicCardView) zoomRefreshLayout.getView(0);
        if (topicCardView != null) {
            topicCardView.animHeader(top, state);
        }
    }

    /**
     * Only acts for a logged-out user, who gets a hint and the login screen; logged-in clicks do
     * nothing here.
     */
    @Override
    public void onClick(View v) {
        if (!Config.isLogin(this)) {
            Utils.showToast(this, R.string.login_guide_tip);
            startActivity(new Intent(this, LoginActivity.class));
        }
    }
}
