/*
 * Displays one feed card in one of three modes chosen from a TopicModel: an auto-scrolling banner
 * carousel, a horizontal strip of topic shortcuts, or a single picture post with its author,
 * likes, comments and follow button. initView looks up the child views once, and setInfo then
 * shows the section for the mode and fills it. Clicks go through onClick and onItemClick, which
 * open other activities or send like and follow requests. The like callback changes the bound
 * model directly and redraws only while the card is still bound to that same model, so a reused
 * card is not drawn with stale data.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.MainActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.image.AvatarImageView;
import com.taltatia.ddoctor.base.image.PDGlide;
import com.taltatia.ddoctor.base.image.RadiusImageView;
import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.base.net.NetUtil;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.utils.DeviceUtils;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.find.IFAWActivity;
import com.taltatia.ddoctor.health.CouponWebActivity;
import com.taltatia.ddoctor.home.model.HomeBannerModel;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
import com.taltatia.ddoctor.topic.event.FollowUserEvent;
import com.taltatia.ddoctor.topic.model.AgreeUserModel;
import com.taltatia.ddoctor.topic.model.TopicModel;
import com.taltatia.ddoctor.topic.model.TopicTopModel;
import com.taltatia.ddoctor.topic.request.SubmitTopicZanRequest;
import com.taltatia.ddoctor.topic.ui.AllTopicActivity;
import com.taltatia.ddoctor.topic.ui.TopicDetailActivity;
import com.taltatia.ddoctor.topic.ui.TopicReplyListActivity;
import com.taltatia.ddoctor.user.FollowUserAddRequest;
import com.taltatia.ddoctor.user.FollowUserCancelRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.convenientbanner.ConvenientBanner;
import com.taltatia.ddoctor.view.convenientbanner.holder.CBViewHolderCreator;
import com.taltatia.ddoctor.view.convenientbanner.holder.NetworkImageHolderView;
import com.taltatia.ddoctor.view.convenientbanner.listener.OnItemClickListener;
import com.taltatia.ddoctor.view.widget.PhotoWallView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The card listens to its own child views and to banner page taps, so one instance handles every
 * click; topicModel is the shared state that all handlers read.
 */
public class ShowPicCardView extends BaseCardView implements View.OnClickListener, OnItemClickListener {
    private AvatarImageView avatarImageView;
    private BaseTextView usernameTextView;
    private BaseTextView positionTextView;
    private BaseTextView dogTextView;
    private PhotoWallView photoWallView;
    private BaseTextView contentTextView;
    private BaseTextView pinglunTextView;
    private ImageView agreeImageView;
    private ImageView agreeAnimImageView;
    private BaseTextView agreenumTextView;
    private BaseTextView followView;
    private BaseTextView lookAlltopic;
    /**
     * Public so that code outside the card can reach the post body; it is hidden in the banner and
     * topic-strip modes.
     */
    public View topicBodyView;
    /**
     * Holds the five liker avatar slots in display order, so setInfo can fill them by index.
     */
    private ArrayList<AvatarImageView> avatarImageViews;
    private AvatarImageView agreeImageView1;
    private AvatarImageView agreeImageView2;
    private AvatarImageView agreeImageView3;
    private AvatarImageView agreeImageView4;
    private AvatarImageView agreeImageView5;
    private ImageView shareView;
    private LinearLayout showpicTopicLayout;
    private View topicLayout;


    /**
     * Lazily inflated the first time a model with banners arrives, so cards that never show
     * banners skip the carousel layout.
     */
    private ViewStub topicHeaderView;
    /**
     * Stays null until the stub is inflated, and the null checks in setInfo depend on that to know
     * whether a carousel exists.
     */
    private ConvenientBanner mConvenientBanner;
    /**
     * Banners that passed the type filter, in page order, so an index from onItemClick matches the
     * page that was tapped.
     */
    private List<HomeBannerModel> mShownBanners = new ArrayList<>();

    /**
     * Last model given to setInfo; async callbacks compare against it to detect that the card was
     * rebound.
     */
    private TopicModel topicModel;

    public ShowPicCardView(Context context) {
        super(context);

    }

    /**
     * Runs before setInfo, since every handler and branch there uses these references; click
     * listeners set here stay on for the card's lifetime.
     */
    @Override
    protected void initView() {

        topicHeaderView = (ViewStub)findInnerViewById(R.id.showpic_header);
        topicLayout = findInnerViewById(R.id.topic_layout);
        showpicTopicLayout = (LinearLayout)findInnerViewById(R.id.showpic_topic_layout);
        lookAlltopic = (BaseTextView)findInnerViewById(R.id.look_all_topic);
        lookAlltopic.setOnClickListener(this);
        topicBodyView = findInnerViewById(R.id.topicbody);
        topicBodyView.setOnClickListener(this);

        followView = (BaseTextView) findInnerViewById(R.id.follow_text);
        followView.setOnClickListener(this);

        shareView = (ImageView) findInnerViewById(R.id.share);
        shareView.setOnClickListener(this);

        avatarImageView = (AvatarImageView) findInnerViewById(R.id.av);
        photoWallView = (PhotoWallView) findInnerViewById(R.id.photo_wall);
        usernameTextView = (BaseTextView) findInnerViewById(R.id.username);
        positionTextView = (BaseTextView) findInnerViewById(R.id.position);
        dogTextView = (BaseTextView) findInnerViewById(R.id.dog);
        contentTextView = (BaseTextView) findInnerViewById(R.id.title);
        pinglunTextView = (BaseTextView) findInnerViewById(R.id.pinglun);
        agreeImageView = (ImageView) findInnerViewById(R.id.agree_icon);
        agreeAnimImageView = (ImageView) findInnerViewById(R.id.agree_icon_anim);
        agreenumTextView = (BaseTextView) findInnerViewById(R.id.agree_num);
        // Filled in the order agree_av_1 to agree_av_5, so the first liker in agreeUserModels goes
        // into the first slot.
        avatarImageViews = new ArrayList<>();
        agreeImageView1 = (AvatarImageView) findInnerViewById(R.id.agree_av_1);
        avatarImageViews.add(agreeImageView1);
        agreeImageView2 = (AvatarImageView) findInnerViewById(R.id.agree_av_2);
        avatarImageViews.add(agreeImageView2);
        agreeImageView3 = (AvatarImageView) findInnerViewById(R.id.agree_av_3);
        avatarImageViews.add(agreeImageView3);
        agreeImageView4 = (AvatarImageView) findInnerViewById(R.id.agree_av_4);
        avatarImageViews.add(agreeImageView4);
        agreeImageView5 = (AvatarImageView) findInnerViewById(R.id.agree_av_5);
        avatarImageViews.add(agreeImageView5);

    }

    /**
     * Takes any object but only acts on a TopicModel, and ignores anything else without error.
     * Banners take priority over the topic strip, and the topic strip over the post body, so a
     * model with both banners and topics shows only the banners.
     */
    @Override
    public void setInfo(Object model) {
        if (model instanceof TopicModel) {
            topicModel = (TopicModel) model;

            // Banner mode: the carousel is built once, and later calls only restart turning and
            // set visibility.
            if (topicModel.homeBannerModelList != null && topicModel.homeBannerModelList.size() > 0) {

                // Pages and mShownBanners are taken from the first model with banners that reaches
                // this card, and a later model's banner list does not rebuild them.
                if (mConvenientBanner == null) {
                    topicHeaderView.inflate();
                    mConvenientBanner = (ConvenientBanner)findInnerViewById(R.id.convenient_banner);
                    List<String> networkImages = new ArrayList<>();
                    for (int i = 0; i < topicModel.homeBannerModelList.size(); i++) {
                        HomeBannerModel item = topicModel.homeBannerModelList.get(i);
                        // Only "web" and "local" banners are kept; other types are dropped from
                        // both lists together, so page positions and mShownBanners stay aligned.
                        if (item.type.equals("web") || item.type.equals("local")) {
                            mShownBanners.add(item);
                            networkImages.add(item.picurl);
                        }
                    }
                    mConvenientBanner.setOnItemClickListener(this);
                    mConvenientBanner.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
                        @Override
                        public NetworkImageHolderView createHolder() {
                            return new NetworkImageHolderView();
                        }
                    },networkImages).setPageIndicator(new int[]{R.drawable.ic_page_indicator,R.drawable.ic_page_indicator_focused});
                }
                // Guarded because this runs on every bind; 4000 ms is the interval between page
                // turns.
                if (!mConvenientBanner.isTurning()) {
                    mConvenientBanner.startTurning(4000);
                }

                // Only the banner header stays visible, and the post body and topic strip are
                // hidden.
                topicBodyView.setVisibility(GONE);
                topicLayout.setVisibility(GONE);
                topicHeaderView.setVisibility(VISIBLE);

            }else if (topicModel.topicTopModelList != null && topicModel.topicTopModelList.size() > 0) {
                // Topic strip mode: auto-turning stops so a carousel from an earlier bind does not
                // keep paging while hidden.
                if (mConvenientBanner != null && mConvenientBanner.isTurning()) {
                    mConvenientBanner.stopTurning();
                }

                topicBodyView.setVisibility(GONE);
                topicLayout.setVisibility(VISIBLE);
                topicHeaderView.setVisibility(GONE);

                // One LayoutParams object is shared by every topic item and gives a 13 dp right
                // margin between items.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = DeviceUtils.dip2px(13);

                // Cleared before adding, so rebinding with a new list replaces the items rather
                // than adding to them.
                showpicTopicLayout.removeAllViews();

                 for (int i = 0,size = topicModel.topicTopModelList.size(); i < size; i++) {
                    final TopicTopModel topicTopModel = topicModel.topicTopModelList.get(i);
                    // Each item's click handler captures its own final TopicTopModel, so tapping
                    // the third item opens the third topic's tid.
                    View topicItemView = LayoutInflater.from(getContext()).inflate(R.layout.showpic_topic_item,null);
                    RadiusImageView radiusImageView = (RadiusImageView) topicItemView.findViewById(R.id.topic_icon);
                    radiusImageView.radius = Utils.dp2px(15);
                    PDGlide.loadNetImage(radiusImageView, topicTopModel.pic_url, R.drawable.shape_no_bkg);
                    BaseTextView baseTextView = (BaseTextView) topicItemView.findViewById(R.id.topic_title);
                    baseTextView.setText(topicTopModel.title);
                    showpicTopicLayout.addView(topicItemView,lp);

                    topicItemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getContext(), TopicDetailActivity.class);
                            intent.putExtra("BUNDLE_TID", topicTopModel.tid);
                            getContext().startActivity(intent);
                        }
                    });
                }

            }else {

                // Post body mode: the carousel, if it exists, stops for the same reason as in the
                // topic-strip branch.
                if (mConvenientBanner != null && mConvenientBanner.isTurning()) {
                    mConvenientBanner.stopTurning();
                }

                topicLayout.setVisibility(GONE);
                topicBodyView.setVisibility(VISIBLE);
                topicHeaderView.setVisibility(GONE);

                // Listeners are set on both the static and animated like icons, but onClick only
                // responds to the static one.
                agreeImageView.setImageResource(topicModel.hasagree ? R.drawable.icon_zan_yes : R.drawable.icon_zan_no);
                agreeImageView.setOnClickListener(this);

                agreeAnimImageView.setOnClickListener(this);


                // getAgreeNumString is shown through format("%s"), which turns a null result into
                // the text "null".
                agreenumTextView.setText(String.format("%s", topicModel.getAgreeNumString()));

                // Slots beyond the number of likers are hidden; for example, with 2 likers slots 0
                // and 1 show their avatars and slots 2 to 4 are gone. Likers after the fifth are
                // not shown.
                int size = avatarImageViews.size();
                int agreenum = topicModel.agreeUserModels.size();
                for (int i = 0; i < size; i++) {
                    if (i < agreenum) {
                        avatarImageViews.get(i).setVisibility(VISIBLE);
                        avatarImageViews.get(i).setInfo(topicModel.agreeUserModels.get(i).avartar, topicModel.agreeUserModels.get(i).uid);
                    } else {
                        avatarImageViews.get(i).setVisibility(GONE);
                    }

                }
                // Followed and not-followed states differ in label, text colour and outline
                // drawable, and all three are reset on each bind, since the card can be reused for
                // another author.
                if (topicModel.hasfollow) {
                    followView.setText("已关注");
                    followView.setTextColor(getResources().getColor(R.color.master_text_color_hint));
                    followView.setBackgroundResource(R.drawable.master_btn_line_grey);

                } else {
                    followView.setTextColor(getResources().getColor(R.color.master_text_color_nav));
                    followView.setBackgroundResource(R.drawable.master_btn_line_red);
                    followView.setText("关注Ta");
                }

                avatarImageView.setInfo(topicModel.avatar, topicModel.uid);
                usernameTextView.setText(topicModel.name);
                positionTextView.setText(topicModel.getPosition());

                // Hidden when isEmptyContent is true, but the text and listener are still set, so
                // visibility alone decides what the user sees.
                contentTextView.setVisibility(topicModel.isEmptyContent() ? GONE : VISIBLE);
                contentTextView.setText(topicModel.getContent());
                contentTextView.setOnClickListener(this);
                // LinkMovementMethod lets link spans inside getContent be tapped, and a tap
                // outside a link still reaches onClick.
                contentTextView.setMovementMethod(LinkMovementMethod.getInstance());

                pinglunTextView.setText(String.format("%s", topicModel.getCommentNumString()));
                pinglunTextView.setOnClickListener(this);

                // A negative family value means no breed label; zero or above is mapped to a name
                // through Config.
                if (topicModel.family >= 0) {
                    dogTextView.setVisibility(VISIBLE);
                    dogTextView.setText(Config.getDogTypeName(topicModel.family));
                } else {
                    dogTextView.setVisibility(GONE);
                }
                // pics is dereferenced without a null check, so this branch expects a non-null
                // list.
                if (topicModel.pics.size() > 0) {
                    photoWallView.setVisibility(View.VISIBLE);
                    photoWallView.setUrls(topicModel.pics);
                } else {
                    photoWallView.setVisibility(View.GONE);
                }
            }

        }

    }

    /**
     * Inflated by BaseCardView; initView expects every id it looks up to exist in this layout.
     */
    @Override
    public int getLayoutId() {
        return R.layout.cardview_showpic_fragment;
    }


    /**
     * Routes every click on the card by comparing the view reference, and only one branch runs per
     * click.
     */
    @Override
    public void onClick(View v) {
        // isFastClick drops rapid repeat taps, and a card that has never been bound ignores
        // clicks.
        if (!BaseUtils.isFastClick() && topicModel != null) {
            // The comment count opens the reply list with the input box already shown, while the
            // body and text open it without the input.
            if (pinglunTextView == v) {
                Intent intent = new Intent(getContext(), TopicReplyListActivity.class);
                intent.putExtra("BUNDLE_SID", topicModel.sid);
                intent.putExtra("BUNDLE_SHOW_INPUT", true);
                getContext().startActivity(intent);
            } else if (v == topicBodyView || v == contentTextView) {
                Intent intent = new Intent(getContext(), TopicReplyListActivity.class);
                intent.putExtra("BUNDLE_SID", topicModel.sid);
                getContext().startActivity(intent);
            }else if (v == lookAlltopic) {
                Intent intent = new Intent(getContext(), AllTopicActivity.class);
                getContext().startActivity(intent);
            }
            else if (v == agreeImageView) {
                // The model is captured in a final local, so the callback changes the post that
                // was liked even if the card is rebound before the reply comes back.
                final TopicModel model = topicModel;
                final SubmitTopicZanRequest submitTopicZanRequest = new SubmitTopicZanRequest();
                submitTopicZanRequest.addPostParam("sid", topicModel.sid);
                submitTopicZanRequest.addPostParam("tid", topicModel.tid);
                // The flag tells the server which way to toggle: "1" when the user has already
                // liked the post, "0" when not.
                submitTopicZanRequest.addPostParam("type", topicModel.hasagree ? "1" : "0");
                // The request goes through the hosting activity's NetUtil, so the card must be
                // attached to a BaseActivity.
                getBaseActivity().netUtil.AsyncString(submitTopicZanRequest, new StringRequestCallBack() {
                    @Override
                    public void updateUI(String response, boolean fromCache) {
                        super.updateUI(response, fromCache);
                        // On success the model is updated locally rather than reloaded: liking
                        // adds one to the count and puts the current user first in the liker list,
                        // and unliking subtracts one and removes the matching entry.
                        if (errNo == 0) {
                            model.hasagree = !model.hasagree;
                            AgreeUserModel agreeUserModel = new AgreeUserModel();
                            agreeUserModel.uid = Config.getUserId(DogDoctor.getInstance());
                            agreeUserModel.sid = model.sid;
                            agreeUserModel.tid = model.tid;
                            if (Config.getUserInfo(DogDoctor.getInstance()) != null) {
                                agreeUserModel.avartar = Config.getUserInfo(DogDoctor.getInstance()).avatar;
                            }
                            if (model.hasagree) {
                                model.agree_num++;
                                model.agreeUserModels.add(0, agreeUserModel);
                            } else {
                                model.agree_num--;
                                model.agreeUserModels.remove(agreeUserModel);
                            }
                            // If the card now shows another post, the model change is kept but no
                            // animation or redraw happens on this card.
                            if (topicModel != model) return;
                            agreeImageView.setVisibility(GONE);
                            agreeAnimImageView.setVisibility(VISIBLE);
                            agreeAnimImageView.setImageResource(R.drawable.zan_anim);
                                AnimationDrawable animationDrawable = (AnimationDrawable) agreeAnimImageView.getDrawable();
                                animationDrawable.start();

                            // After 300 ms the animated icon is swapped back and the card is
                            // redrawn from the changed model, which refreshes the icon, count and
                            // avatars; the redraw is skipped again if the card was rebound during
                            // the delay.
                            getBaseActivity().netUtil.getHandler().runWithDelay(new Runnable() {
                                @Override
                                public void run() {
                                    agreeAnimImageView.setVisibility(GONE);
                                    if (topicModel == model) setInfo(model);
                                    agreeImageView.setVisibility(VISIBLE);
                                }
                            }, 300);
                        }
                    }
                });
            } else if (v == shareView) {
                // The share text is the post content, the share id is the sid, and the first
                // picture is used as the share image when there is one.
                if (topicModel != null) {
                    ShareItem shareItem = new ShareItem();
                    shareItem.shareType = "showpic_share";
                    shareItem.shareTitle = mContext.getString(R.string.showpic_share_title);
                    shareItem.shareSingleDesc = mContext.getString(R.string.showpic_share_title);
                    shareItem.shareDesc = topicModel.content;

                    // The share link is built by appending the post's sid as a query value.
                    shareItem.shareUrl = "http://share.example/weixinh5/theme/page/pic?sid="+topicModel.sid;
                    shareItem.id = topicModel.sid;
                    if (topicModel.pics != null && topicModel.pics.size() > 0) {
                        shareItem.shareImageUrl = topicModel.pics.get(0);
                    }
                    SharePDPopupWindow shareDialog = new SharePDPopupWindow(getBaseActivity(), shareItem);
                    shareDialog.show();
                }
            } else if (v == followView) {
                // Passes the current follow state, so setFollow sends a cancel when already
                // following and an add otherwise.
                setFollow(topicModel.hasfollow);
            }

        }
    }

    /**
     * position is an index into mShownBanners, which lines up with the carousel pages only because
     * both were filled in the same filtered loop.
     */
    @Override
    public void onItemClick(int position) {

        // The intent gets a target class only in the branches that match; any other banner leaves
        // it unset and nothing is started.
        HomeBannerModel data = mShownBanners.get(position);
        Intent it = new Intent();

        // Web banners open an in-app web page with the banner's acurl and acname.
        if(data.type.equals("web")) {
            it.putExtra("url", data.acurl);
            it.putExtra("name", data.acname);
            it.setClass(mContext, CouponWebActivity.class);
        }
        else if(data.type.equals("local")){
            // Local banners are matched on acurl: an exact "walk" first, then substrings in the
            // order post, ifaw, find, topic, so an acurl containing two of these words goes to the
            // first one matched.
            if(data.acurl.equals("walk")){
                Bundle b = new Bundle();
                b.putInt("tab_index",600);
                it.putExtras(b);
                it.setClass(mContext, MainActivity.class);
            }
            else if(data.acurl.contains("post")){
                // The id is read from index 5 onward, which assumes a five-character prefix; for
                // example "post/42" gives 42. A non-numeric rest throws NumberFormatException.
                it.putExtra("post_id", Long.parseLong(data.acurl.substring(5,data.acurl.length())));
                it.setClass(mContext, PostDetailActivity.class);
            }
            else if(data.acurl.contains("ifaw")){
                // 判断是否登录
                if(!Config.isLogin(mContext)){
                    // Users who are not logged in get a prompt and are sent to the login screen
                    // instead of the target page.
                    Utils.showToast(mContext,R.string.login_guide_tip);
                    it.setClass(mContext, LoginActivity.class);
                }
                else {
                    it.setClass(mContext, IFAWActivity.class);
                }
            }
            else if(data.acurl.contains("find")) {
                Bundle b = new Bundle();
                b.putInt("tab_index",1);
                it.putExtras(b);
                it.setClass(mContext, MainActivity.class);
            }
            else if(data.acurl.contains("topic")) {
                // The tid is read from index 6 onward and kept as text; for example "topic/77"
                // gives "77".
                String tid = data.acurl.substring(6,data.acurl.length());
                it.setClass(mContext, TopicDetailActivity.class);
                it.putExtra("BUNDLE_TID", tid);
            }
        }

        // Starts the activity only when some branch set a class, so unknown banners are silently
        // ignored.
        if (it.getComponent() != null) {
            mContext.startActivity(it);
        }
    }

    /**
     * Sends a follow or unfollow request for the author of the bound post. The label on this card
     * is not changed here; on success a FollowUserEvent with the new state is posted, and
     * subscribers can react to it.
     */
    private void setFollow(final boolean hasfollow) {

        AbstractRequest mFollowUserRequest;
        if (hasfollow) {
            mFollowUserRequest = new FollowUserCancelRequest();
        } else {
            mFollowUserRequest = new FollowUserAddRequest();
        }

        // The user token and the author's uid, sent as text, make up the whole request body.
        mFollowUserRequest.addPostParam("DUID", Config.getUserToken(mContext));
        mFollowUserRequest.addPostParam("fuid", "" + topicModel.uid);

        // Uses its own NetUtil rather than the activity's, so this request does not depend on the
        // card's BaseActivity.
        NetUtil netUtil = new NetUtil();
        netUtil.AsyncString(mFollowUserRequest, new StringRequestCallBack() {
            @Override
            public void parseJson(JSONObject jsonObject, boolean fromCache) throws Exception {
                super.parseJson(jsonObject, fromCache);
            }

            @Override
            public void updateUI(String response, boolean fromCache) {
                super.updateUI(response, fromCache);
                // The event carries the state after the change: cancelling a follow posts false,
                // and adding a follow posts true. topicModel is read when the reply arrives, so it
                // is whatever the card shows at that moment.
                if (errNo == 0) {
                    if (hasfollow) {
                        EventBus.getDefault().post(new FollowUserEvent(topicModel.uid, false));
                    } else {
                        EventBus.getDefault().post(new FollowUserEvent(topicModel.uid, true));
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
            }
        });
    }

    /**
     * Gives outside code the follow label, for example to update it when a FollowUserEvent is
     * handled.
     */
    public View getFollowView() {
        return followView;
    }
}
