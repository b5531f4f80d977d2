/*
 * Shows one post and its replies in a pull-to-refresh list, with reply, invite, share and follow
 * actions. getList sends a paged request, and its callback builds the item list in parseJson
 * before passing it to PostDetailAdapter in updateUI. A top load resets the offset and rebuilds
 * the list starting from the post header, while a bottom load sends back the maxtime and offset
 * from the previous response. Scroll callbacks show or hide a pinned copy of the header's switch
 * bar, and the headerHeight measured there also drives scrollToTop. hasfollow is shared by the
 * menu label, the follow request and its success toggle.
 */
package com.taltatia.ddoctor.post;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.activity.EditReplyPostActivity;
import com.taltatia.ddoctor.activity.MyfriendlistActivity;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.widget.refreshlayout.IVerticalRefreshListener;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.event.PostDetailUpdateEvent;
import com.taltatia.ddoctor.home.model.PostReplyModel;
import com.taltatia.ddoctor.post.model.PostDetailModel;
import com.taltatia.ddoctor.post.request.PostDetailRequest;
import com.taltatia.ddoctor.post.request.PostFollowRequest;
import com.taltatia.ddoctor.post.widget.PostDetailCardView;
import com.taltatia.ddoctor.post.widget.PostDetailSwichView;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class PostDetailActivity extends BaseActivity implements PostDetailSwichView.PostDetailSwitchViewListener,View.OnClickListener {

    private PostDetailSwichView postSwitchView;
    private PullRefreshLayout pullRefreshLayout;
    private PostDetailAdapter postDetailAdapter;

    private PopupWindow popupWindow;
    private TextView popFollowView;

    private PostDetailModel postDetailModel;
    /**
     * 1 means the user follows the post, and any other value is treated as not following; it is
     * set by top loads and flipped after each successful follow request.
     */
    private int hasfollow;
    /**
     * Paging cursor copied from the last response and sent back only on bottom loads.
     */
    private Long maxtime;
    private long mPostId;
    /**
     * -1 means no message id was passed, and then "mid" is left out of the request.
     */
    private long mMId = -1l;
    /**
     * Header card height minus its switch bar, measured only in setPostSwitchViewVisibility; it
     * stays 0 until that runs, and scrollToTop reuses the last value.
     */
    private int headerHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so setUpPostDetailEvent receives events
        // only between the two.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void getBundle() {
        super.getBundle();
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            mPostId = bundle.getLong("post_id");
            // Without extras both ids keep their defaults, 0 for the post and -1 for the message.
            mMId = bundle.getLong("msg_id",-1);
        }
    }

    @Override
    protected void initView() {
        super.initView();
        setContentView(R.layout.activity_post_detail);
        postSwitchView = (PostDetailSwichView) findViewById(R.id.header_switch);
        postSwitchView.setPostDetailSwitchViewListener(this);

        final BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setTitle("问题");
        titleView.setRightIcon(R.drawable.icon_more_sandian);
        titleView.setRightOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is inflated once and then reused; only the follow label below is
                // refreshed on each open.
                if(popupWindow == null){
                    View popView = LayoutInflater.from(PostDetailActivity.this).inflate(
                            R.layout.post_pop_layout, null);

                    popView.findViewById(R.id.pop_pinglun_layout).setOnClickListener(PostDetailActivity.this);
                    popView.findViewById(R.id.pop_share_layout).setOnClickListener(PostDetailActivity.this);
                    popView.findViewById(R.id.pop_shoucang_layout).setOnClickListener(PostDetailActivity.this);
                    popFollowView = (TextView) popView.findViewById(R.id.pop_shoucang_text);
                    popupWindow = new PopupWindow(popView,
                            Utils.dp2px(130), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                if(hasfollow == 1){
                    popFollowView.setText(getResources().getString(R.string.cancel_collection));
                }else{
                    popFollowView.setText(getResources().getString(R.string.add_post_follow));
                }
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                // Right-aligns the popup with a 10dp margin; for example, a 1080px window, a 30px
                // margin and a 390px popup give X = 1080 - 30 - 390 = 660.
                int X = Utils.getWindowWidth(PostDetailActivity.this) - Utils.dp2px(10) - popupWindow.getWidth();
                // Places the popup 10dp below the bottom edge of the title bar.
                int Y = titleView.getTop() + titleView.getHeight() + Utils.dp2px(10);
                popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, X , Y);
            }
        });

        pullRefreshLayout = (PullRefreshLayout) findViewById(R.id.list);
        pullRefreshLayout.setOnVerticalRefreshListener(verticalRefreshListener);

        postDetailAdapter = new PostDetailAdapter(this);

        pullRefreshLayout.setAdapter(postDetailAdapter);

        showProgress();
        // The first load is a top load, which also creates the postDetailModel that the action
        // handlers check for.
        getList(true);
    }

    /**
     * Pulling down reloads from the first page, and reaching the bottom appends the next page.
     */
    private IVerticalRefreshListener verticalRefreshListener = new IVerticalRefreshListener() {
        @Override
        public void onTopLoad() {
            getList(true);
        }

        @Override
        public void onBottomLoad() {
            getList(false);
        }

        @Override
        public void onNoMoreLoad(boolean hasTip) {

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            setPostSwitchViewVisibility();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    };

    /**
     * With fromTop true it requests a fresh first page with offset 0 and rebuilds the header; with
     * false it continues from the maxtime and mOffset of the previous response.
     */
    private void getList(final boolean fromTop){
        final PostDetailRequest postDetailRequest = new PostDetailRequest();
        postDetailRequest.addPostParam("pid", String.valueOf(mPostId));
        if(mMId != -1){
            postDetailRequest.addPostParam("mid", String.valueOf(mMId));
        }
        if(!fromTop){
            postDetailRequest.addPostParam("maxtime",""+maxtime);
            postDetailRequest.addPostParam("offset",""+mOffset);
        }else{
            postDetailRequest.addPostParam("offset", "0");
        }
        if(Config.isLogin(this)) {
            postDetailRequest.addPostParam("DUID", Config.getUserToken(PostDetailActivity.this));
        }
        // Replies are requested in pages of 10.
        postDetailRequest.addPostParam("limit",String.valueOf(10));

        netUtil.AsyncString(postDetailRequest, new StringRequestCallBack() {

            public boolean hasMore;

            // Filled in parseJson and handed whole to the adapter in updateUI; each request gets a
            // new callback, and so a new list.
            ArrayList<Object> arrayList = new ArrayList<Object>();

            @Override
            public void parseJson(JSONObject jsonObject, boolean fromCache) throws Exception {
                super.parseJson(jsonObject, fromCache);
                JSONObject dataJs = jsonObject.optJSONObject("data");

                hasMore = dataJs.optBoolean("hasMore");
                maxtime = dataJs.optLong("maxtime");
                mOffset = dataJs.optInt("offset");

                // Only a top load adds the post itself, as the first list item, and refreshes the
                // follow state.
                if(fromTop) {
                    hasfollow = dataJs.optInt("hasfollow");
                    postDetailModel = new PostDetailModel(PostDetailActivity.this, dataJs);
                    arrayList.add(postDetailModel);
                }

                JSONArray replys = dataJs.optJSONArray("replys");
                // A missing or empty replys array adds nothing, so a top load then holds only the
                // header item.
                if(replys != null && replys.length() > 0) {
                    for(int i=0;i < replys.length(); i++){
                        arrayList.add(new PostReplyModel(replys.optJSONObject(i)));
                    }
                }
            }

            @Override
            public void updateUI(String response, boolean fromCache) {
                super.updateUI(response, fromCache);
                postDetailAdapter.updateUI(fromTop, hasMore, pullRefreshLayout, arrayList);
                // After a top load the list is scrolled so the refreshed header sits in its pinned
                // position.
                if(fromTop){
                    scrollToTop();
                }
                hideProgress();
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
                // On a failed top load the refresh indicator is stopped here, because updateUI
                // never runs.
                if(fromTop){
                    pullRefreshLayout.setRefreshing(false);
                    scrollToTop();
                }
                hideProgress();
            }
        });

    }

    // Shows the pinned switch bar once the header card has scrolled past its own switch bar
    private void setPostSwitchViewVisibility() {
        // Once any item past the header is first on screen, the header is fully scrolled away, so
        // the pinned bar is shown.
        if(pullRefreshLayout.getLayoutManager().findFirstVisibleItemPosition() >= 1) {
            postSwitchView.setVisibility(View.VISIBLE);
        }else {
            PostDetailCardView headerView = (PostDetailCardView) pullRefreshLayout.getView(0);

            // When the header view is null the visibility is left as it was.
            if (headerView != null) {
                // For example, a 500px root with a 100px switch bar gives 400; an inner top of
                // -400 yields a ratio of 1 and shows the bar, while -200 yields 0.5 and hides it.
                headerHeight = headerView.headerRootView.getHeight() - headerView.postSwitchView.getHeight();
                if (-((float) headerView.getInnerView().getTop() / (float) headerHeight) >= 1) {
                    postSwitchView.setVisibility(View.VISIBLE);
                } else {
                    postSwitchView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Scrolls so the header's switch bar reaches the top, unless the user is still above that
     * point.
     */
    private void scrollToTop() {
        int firstPosition = pullRefreshLayout.getLayoutManager().findFirstVisibleItemPosition();
        if(firstPosition != 0) {
            // When the header is off screen, it jumps to the header with the offset that hides
            // everything above its switch bar.
            pullRefreshLayout.scrollToPositionWithOffset(0, -headerHeight);
        }else{
            PostDetailCardView postDetailCardView = (PostDetailCardView) pullRefreshLayout.getView(0);
            if(postDetailCardView != null) {
                // top is how far the header is scrolled up: below headerHeight the current offset
                // is kept, and beyond it the offset is clamped; with headerHeight 400, a top of
                // 150 gives an offset of -150 and a top of 600 gives -400.
                int top = -postDetailCardView.getInnerView().getTop();
                pullRefreshLayout.scrollToPositionWithOffset(0,top < headerHeight ? -top : -headerHeight);
            }
        }
    }

    @Override
    public void onInviteClicked() {
        // Does nothing until a top load has built postDetailModel.
        if(postDetailModel != null) {
            Intent intent = new Intent(this, MyfriendlistActivity.class);
            intent.putExtra("pid", postDetailModel.postNewModel.pid);
            startActivity(intent);
        }
    }

    @Override
    public void onReplyClicked() {
        if(postDetailModel != null) {
            Bundle extras = new Bundle();
            extras.putLong("post_user_id", postDetailModel.postNewModel.uid);
            extras.putString("post_title", postDetailModel.postNewModel.title);
            extras.putLong("post_id", postDetailModel.postNewModel.pid);
            Intent intent = new Intent(this, EditReplyPostActivity.class);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // A rapid repeat click returns here, before the popup is dismissed.
        if ( BaseUtils.isFastClick()) {
            return;
        }
        if (v.getId() == R.id.pop_pinglun_layout) {
            onReplyClicked();
        }else if (v.getId() == R.id.pop_share_layout) {
            if(postDetailModel != null) {
                ShareItem shareItem = new ShareItem();
                shareItem.shareTitle = postDetailModel.postNewModel.title + "-狗大夫宠经验";
                shareItem.shareSingleDesc = postDetailModel.postNewModel.title + "-狗大夫宠经验";
                shareItem.shareDesc = postDetailModel.postNewModel.content;
                shareItem.shareUrl = "http://petshare.example/weixinh5/tiezi/share?pid=" + postDetailModel.postNewModel.pid;
                // The first picture, if there is one, becomes the share image.
                if(postDetailModel.postNewModel.pics != null && postDetailModel.postNewModel.pics.size() > 0) {
                    shareItem.shareImageUrl = postDetailModel.postNewModel.pics.get(0);
                }
                SharePDPopupWindow shareDialog = new SharePDPopupWindow(this, shareItem);
                shareDialog.show();
            }
        }else if(v.getId() == R.id.pop_shoucang_layout) {
            if(postDetailModel != null) {
                // Sends type 0 to remove the follow and 1 to add it, chosen from the current
                // state.
                if(hasfollow == 1){
                    requestFollow(postDetailModel.postNewModel.pid,0);
                }else{
                    requestFollow(postDetailModel.postNewModel.pid,1);
                }
            }
        }

        // Every click that gets past the guard closes the popup; popupWindow exists by now because
        // these views live inside it.
        popupWindow.dismiss();
    }

    private void requestFollow(long pid, int tpye) {
        PostFollowRequest postFollowRequest = new PostFollowRequest();
        // The user token is sent without the login check that getList makes.
        postFollowRequest.addPostParam("DUID", Config.getUserToken(this));
        postFollowRequest.addPostParam("pid", "" + pid);
        postFollowRequest.addPostParam("type", "" + tpye );

        netUtil.AsyncString(postFollowRequest, new StringRequestCallBack() {

            @Override
            public void updateUI(String response, boolean fromCache) {
                super.updateUI(response, fromCache);
                // On success it flips the local flag without reading the response, so the menu
                // label switches to the opposite action.
                if (hasfollow == 1) {
                    hasfollow = 0;
                    popFollowView.setText(getResources().getString(R.string.add_post_follow));
                } else {
                    hasfollow = 1;
                    popFollowView.setText(getResources().getString(R.string.cancel_collection));
                }
                Utils.showToast(PostDetailActivity.this, "操作成功");
            }
        });
    }


    @Subscribe
    public void setUpPostDetailEvent(PostDetailUpdateEvent event) {
        // A refresh event reloads from the top, which drops the loaded reply pages and rebuilds
        // the header.
        if(event.refresh){
            getList(true);
        }
        showProgress();
    }
}
