/*
 * Renders one feed card that shows either a topic post (TopicModel) in the body section or a topic
 * header (TopicTopModel) in a ViewStub that is inflated on first use. setInfo picks the section by
 * the model's type, fills it, and sets the other model field to null, so onClick only acts while a
 * post is bound. Clicks on a post open its reply list, send a like or unlike request and then
 * update the model and play an animation, open a share popup, or send a follow or unfollow request
 * that posts a FollowUserEvent on success. The header's hot/new switch reports back through the
 * ITopicSwitchViewListener methods, which post a TopicSwitchEventModel. animHeader resizes the
 * header image and its mask, and needs the header to have been inflated by an earlier setInfo
 * call.
 */
package com.taltatia.ddoctor.topic.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.image.AvatarImageView;
import com.taltatia.ddoctor.base.image.PDGlide;
import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.base.net.NetUtil;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.utils.DeviceUtils;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
import com.taltatia.ddoctor.topic.event.FollowUserEvent;
import com.taltatia.ddoctor.topic.event.TopicSwitchEventModel;
import com.taltatia.ddoctor.topic.model.AgreeUserModel;
import com.taltatia.ddoctor.topic.model.TopicModel;
import com.taltatia.ddoctor.topic.model.TopicTagModel;
import com.taltatia.ddoctor.topic.model.TopicTopModel;
import com.taltatia.ddoctor.topic.request.SubmitTopicZanRequest;
import com.taltatia.ddoctor.topic.ui.TopicReplyListActivity;
import com.taltatia.ddoctor.user.FollowUserAddRequest;
import com.taltatia.ddoctor.user.FollowUserCancelRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.widget.PhotoWallView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * The same instance is registered as the click listener for several child views and as the
 * listener of the header's switch view, so onClick tells the views apart by reference.
 */
public class TopicCardView extends BaseCardView implements TopicSwitchView.ITopicSwitchViewListener, View.OnClickListener {
    /**
     * Stays null until a TopicTopModel is bound for the first time, because it lives inside the
     * inflated header layout.
     */
    public TopicSwitchView topicHeaderSwitchView;

    private AvatarImageView avatarImageView;
    private AvatarImageView topicHeaderAgreeImageView1, topicHeaderAgreeImageView2, topicHeaderAgreeImageView3, topicHeaderAgreeImageView4, topicHeaderAgreeImageView5;
    /**
     * The order matches ids agree_av_1 to agree_av_5, and setInfo indexes this list by the
     * position of each liker, so the list has exactly five slots.
     */
    private ArrayList<AvatarImageView> topicHeaderAvatarImageViews;
    private AvatarImageView agreeImageView1, agreeImageView2, agreeImageView3, agreeImageView4, agreeImageView5;
    private ArrayList<AvatarImageView> avatarImageViews;
    private BaseTextView usernameTextView;
    private BaseTextView positionTextView;
    private BaseTextView topicHeaderTitleTextView;
    private BaseTextView topicHeaderSubTitleTextView;
    private BaseTextView topicHeaderInfoTextView;
    private BaseTextView topicHeaderJoinNumTextView;
    private BaseTextView dogTextView;
    private BaseTextView contentTextView;
    private BaseTextView pinglunTextView;
    private BaseTextView agreenumTextView;
    private ImageView shareView;
    private PhotoWallView photoWallView;
    /**
     * The stub is inflated at most once; a non-null topicHeaderViewRoot marks that inflation has
     * already happened.
     */
    private ViewStub topicHeaderView;
    public View topicHeaderViewRoot;
    private View topicHeaderImageMoreView;
    private ImageView topicHeaderImageView;
    private View topicHeaderImageMaskView;
    public View topicBodyView;
    private ImageView agreeImageView;
    private ImageView agreeAnimImageView;
    /**
     * After any setInfo call with either model type, exactly one of these two fields is non-null;
     * both are null before the first bind.
     */
    private TopicModel topicModel;
    private TopicTopModel topicTopModel;
    private BaseTextView followView;


    public TopicCardView(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        // Only the stub and the post body are looked up here; the header's child views do not
        // exist until the stub is inflated in setInfo.
        topicHeaderView = (ViewStub) findInnerViewById(R.id.topicheader);
        topicBodyView = findInnerViewById(R.id.topicbody);
        topicBodyView.setOnClickListener(this);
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
        shareView = (ImageView) findInnerViewById(R.id.share);
        shareView.setOnClickListener(this);
        followView = (BaseTextView) findInnerViewById(R.id.follow_text);
        followView.setOnClickListener(this);

        // These five avatar slots cap how many likers a post shows, whatever the size of
        // agreeUserModels.
        avatarImageViews = new ArrayList<AvatarImageView>();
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
     * Requires a TopicTopModel to have been bound already, since topicHeaderImageView and
     * topicHeaderImageMaskView are only found after inflation. The cast truncates the offset:
     * translationY 40.7 gives a height of dip2px(190) + 40, and a negative offset shrinks both
     * views. Image and mask always get the same height so the mask keeps covering the image.
     */
    public void animHeader(float translationY, int loadingState) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) topicHeaderImageView.getLayoutParams();
        params.height = DeviceUtils.dip2px(190) + (int) translationY;
        topicHeaderImageView.setLayoutParams(params);

        RelativeLayout.LayoutParams paramsMask = (RelativeLayout.LayoutParams) topicHeaderImageMaskView.getLayoutParams();
        paramsMask.height = DeviceUtils.dip2px(190) + (int) translationY;
        topicHeaderImageMaskView.setLayoutParams(paramsMask);

        // Only state 1 swaps the title for the loading text; other states leave it as is, and the
        // next setInfo with a header model writes the real title back.
        if (loadingState == 1) {
            topicHeaderTitleTextView.setText("加载中...");
        }

    }

    @Override
    public void setInfo(Object object) {
        if (object instanceof TopicModel) {
            topicModel = (TopicModel) object;
            topicTopModel = null;
            // On a stub that is not inflated yet, GONE only hides the stub and does not inflate
            // it.
            topicHeaderView.setVisibility(View.GONE);
            topicBodyView.setVisibility(View.VISIBLE);

            agreeImageView.setImageResource(topicModel.hasagree ? R.drawable.icon_zan_yes : R.drawable.icon_zan_no);
            // Listeners are set on every bind; setting a listener again replaces the previous one
            // on the same view, so nothing piles up.
            agreeImageView.setOnClickListener(this);
            agreeAnimImageView.setOnClickListener(this);
            agreenumTextView.setText(String.format("%s", topicModel.getAgreeNumString()));

            // With 2 likers, slots 0 and 1 show avatars and slots 2 to 4 are hidden; with 7
            // likers, only the first 5 are shown.
            int count = avatarImageViews.size();
            int size = topicModel.agreeUserModels.size();
            for (int i = 0; i < count; i++) {
                if (i < size) {
                    avatarImageViews.get(i).setVisibility(View.VISIBLE);
                    avatarImageViews.get(i).setInfo(topicModel.agreeUserModels.get(i).avartar, topicModel.agreeUserModels.get(i).uid);
                } else {
                    avatarImageViews.get(i).setVisibility(View.GONE);
                }
            }

            avatarImageView.setInfo(topicModel.avatar, topicModel.uid);
            usernameTextView.setText(topicModel.name);
            positionTextView.setText(topicModel.getPosition());
            // The text is set even when the view is hidden, so the view never keeps the previous
            // post's content.
            contentTextView.setVisibility(topicModel.isEmptyContent() ? View.GONE : View.VISIBLE);
            contentTextView.setText(topicModel.getContent());
            contentTextView.setOnClickListener(this);
            // LinkMovementMethod makes clickable spans inside the content respond to taps.
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            pinglunTextView.setText(String.format("%s", topicModel.getCommentNumString()));
            pinglunTextView.setOnClickListener(this);
            // A negative family hides the dog label; zero or more is turned into a name by
            // Config.getDogTypeName.
            if (topicModel.family >= 0) {
                dogTextView.setVisibility(View.VISIBLE);
                dogTextView.setText(Config.getDogTypeName(topicModel.family));
            } else {
                dogTextView.setVisibility(View.GONE);
            }

            // pics is dereferenced directly here, so a post model needs a non-null list, even if
            // it is empty.
            if (topicModel.pics.size() > 0) {
                photoWallView.setVisibility(View.VISIBLE);
                photoWallView.setUrls(topicModel.pics);
            } else {
                photoWallView.setVisibility(View.GONE);
            }

            // Text, color and background are all set in both branches so a recycled card never
            // mixes the two button states.
            if (topicModel.hasfollow) {
                followView.setText("已关注");
                followView.setTextColor(getResources().getColor(R.color.master_text_color_hint));
                followView.setBackgroundResource(R.drawable.master_btn_line_grey);
            } else {
                followView.setTextColor(getResources().getColor(R.color.master_text_color_nav));
                followView.setBackgroundResource(R.drawable.master_btn_line_red);
                followView.setText("关注Ta");
            }
        } else if (object instanceof TopicTopModel) {
            topicTopModel = (TopicTopModel) object;
            topicModel = null;
            // A recycled card that already inflated the header reuses the views it found earlier
            // instead of inflating again.
            if (topicHeaderViewRoot == null) {
                topicHeaderView.inflate();
                // After inflation the stub is replaced in the hierarchy, so the header's children
                // are looked up by their own ids.
                topicHeaderViewRoot = findInnerViewById(R.id.topicheader_root);
                topicHeaderImageView = (ImageView) findInnerViewById(R.id.topicheader_image);
                topicHeaderImageMaskView = findInnerViewById(R.id.topicheader_mask);
                topicHeaderTitleTextView = (BaseTextView) findInnerViewById(R.id.topicheader_title);
                topicHeaderSubTitleTextView = (BaseTextView) findInnerViewById(R.id.topicheader_sub_title);


                topicHeaderAvatarImageViews = new ArrayList<AvatarImageView>();
                topicHeaderAgreeImageView1 = (AvatarImageView) findInnerViewById(R.id.topicheader_agree_av_1);
                topicHeaderAvatarImageViews.add(topicHeaderAgreeImageView1);
                topicHeaderAgreeImageView2 = (AvatarImageView) findInnerViewById(R.id.topicheader_agree_av_2);
                topicHeaderAvatarImageViews.add(topicHeaderAgreeImageView2);
                topicHeaderAgreeImageView3 = (AvatarImageView) findInnerViewById(R.id.topicheader_agree_av_3);
                topicHeaderAvatarImageViews.add(topicHeaderAgreeImageView3);
                topicHeaderAgreeImageView4 = (AvatarImageView) findInnerViewById(R.id.topicheader_agree_av_4);
                topicHeaderAvatarImageViews.add(topicHeaderAgreeImageView4);
                topicHeaderAgreeImageView5 = (AvatarImageView) findInnerViewById(R.id.topicheader_agree_av_5);
                topicHeaderAvatarImageViews.add(topicHeaderAgreeImageView5);

                topicHeaderImageMoreView = findInnerViewById(R.id.topicheader_image_more);

                topicHeaderInfoTextView = (BaseTextView) findInnerViewById(R.id.topicheader_info);
                topicHeaderJoinNumTextView = (BaseTextView) findInnerViewById(R.id.topicheader_join_num);

                topicHeaderSwitchView = (TopicSwitchView) findInnerViewById(R.id.topicheader_switch);
                // Registered once, together with the first inflation, so later binds keep the same
                // listener.
                topicHeaderSwitchView.setITopicSwitchViewListener(this);
            }
            // Once the stub is inflated, setting visibility on it is forwarded to the inflated
            // layout.
            topicHeaderView.setVisibility(View.VISIBLE);
            topicBodyView.setVisibility(View.GONE);

            PDGlide.loadNetImage(topicHeaderImageView, topicTopModel.pic_url);

            // Builds a selected tag for the switch from the header's tid, with the title wrapped
            // in '#': a title "Cats" becomes "#Cats#".
            TopicTagModel topicTagModel = new TopicTagModel();
            topicTagModel.tid = topicTopModel.tid;
            topicTagModel.title = String.format("#%s#", topicTopModel.title);
            topicTagModel.selected = true;
            topicHeaderSwitchView.setSwitch(topicTopModel.isHot, topicTagModel);

            topicHeaderTitleTextView.setText(topicTopModel.title);
            topicHeaderSubTitleTextView.setText(topicTopModel.sub_title);
            // participate_num is formatted by Utils.getNumString and then followed by the join
            // suffix.
            topicHeaderJoinNumTextView.setText(String.format("%s参与", Utils.getNumString(topicTopModel.participate_num)));
            int size = topicTopModel.agreeUserModels.size();
            // The "more" indicator appears only when likers outnumber the five slots: 6 shows it,
            // 5 hides it.
            topicHeaderImageMoreView.setVisibility(size > 5 ? View.VISIBLE : View.GONE);
            int count = topicHeaderAvatarImageViews.size();
            for (int i = 0; i < count; i++) {
                if (i < size) {
                    topicHeaderAvatarImageViews.get(i).setVisibility(View.VISIBLE);
                    topicHeaderAvatarImageViews.get(i).setInfo(topicTopModel.agreeUserModels.get(i).avartar, topicTopModel.agreeUserModels.get(i).uid);
                } else {
                    topicHeaderAvatarImageViews.get(i).setVisibility(View.GONE);
                }
            }

            // An empty or null info hides the line instead of showing a blank row.
            if (TextUtils.isEmpty(topicTopModel.info)) {
                topicHeaderInfoTextView.setVisibility(View.GONE);
            } else {
                topicHeaderInfoTextView.setVisibility(View.VISIBLE);
                topicHeaderInfoTextView.setText(topicTopModel.info);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.cardview_topic;
    }

    @Override
    public void onHotClicked() {
        // true means the hot list was chosen; the card only posts the event and changes no list
        // data itself.
        EventBus.getDefault().post(new TopicSwitchEventModel(true));
    }

    @Override
    public void onNewClicked() {
        EventBus.getDefault().post(new TopicSwitchEventModel(false));
    }

    @Override
    public void onClick(View v) {
        // The fast-click check runs first, and a card bound to a header has a null topicModel, so
        // every branch below acts on a post only.
        if (BaseUtils.isFastClick()) return;
        if (topicModel == null) return;
        // The comment count opens the reply list with the input shown; the body or content opens
        // the same screen without that flag.
        if (pinglunTextView == v) {
            Intent intent = new Intent(getContext(), TopicReplyListActivity.class);
            intent.putExtra("BUNDLE_SID", topicModel.sid);
            intent.putExtra("BUNDLE_SHOW_INPUT", true);
            getContext().startActivity(intent);
        } else if (v == topicBodyView || contentTextView == v) {
            Intent intent = new Intent(getContext(), TopicReplyListActivity.class);
            intent.putExtra("BUNDLE_SID", topicModel.sid);
            getContext().startActivity(intent);
        } else if (v == agreeImageView) {
            // The model is captured because the card can be recycled and bound to another post
            // before the response comes back.
            final TopicModel model = topicModel;
            SubmitTopicZanRequest submitTopicZanRequest = new SubmitTopicZanRequest();
            submitTopicZanRequest.addPostParam("sid", topicModel.sid);
            submitTopicZanRequest.addPostParam("tid", topicModel.tid);
            // type is taken from the state before the request: "1" when the post is already liked,
            // "0" when not; the local flip happens only after a successful response.
            submitTopicZanRequest.addPostParam("type", topicModel.hasagree ? "1" : "0");
            getBaseActivity().netUtil.AsyncString(submitTopicZanRequest, new StringRequestCallBack() {

                @Override
                public void updateUI(String json, boolean fromCache) {
                    super.updateUI(json, fromCache);
                    // The model changes only when errNo is 0; any other result leaves the like
                    // state, count and liker list as they were.
                    if (errNo == 0) {
                        // The captured model is updated even if the card now shows another post,
                        // so the list data matches the server.
                        model.hasagree = !model.hasagree;
                        AgreeUserModel agreeUserModel = new AgreeUserModel();
                        agreeUserModel.uid = Config.getUserId(DogDoctor.getInstance());
                        agreeUserModel.sid = model.sid;
                        agreeUserModel.tid = model.tid;
                        if (Config.getUserInfo(DogDoctor.getInstance()) != null)
                            agreeUserModel.avartar = Config.getUserInfo(DogDoctor.getInstance()).avatar;
                        if (model.hasagree) {
                            model.agree_num++;
                            // The current user is put first so that they fill the first avatar
                            // slot on the next bind.
                            model.agreeUserModels.add(0, agreeUserModel);
                        } else {
                            model.agree_num--;
                            model.agreeUserModels.remove(agreeUserModel);
                        }

                        // Past this point only the view is touched, so a card that has been
                        // rebound to another post is left alone.
                        if (topicModel != model) return;
                        agreeImageView.setVisibility(GONE);
                        agreeAnimImageView.setVisibility(VISIBLE);
                        // The static icon is hidden and the frame animation plays in its place;
                        // after 300 ms the icon comes back and setInfo redraws the icon, count and
                        // avatars from the updated model.
                        agreeAnimImageView.setImageResource(R.drawable.zan_anim);
                        AnimationDrawable animationDrawable = (AnimationDrawable) agreeAnimImageView.getDrawable();
                        animationDrawable.start();
                        // The delayed task runs through the activity's NetUtil handler, and it
                        // checks the bound model again because the card may have been rebound
                        // during the delay.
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
        }else if (v == shareView) {
            if (topicModel != null) {
                ShareItem shareItem = new ShareItem();
                shareItem.shareTitle = mContext.getString(R.string.showpic_share_title);
                shareItem.shareSingleDesc = mContext.getString(R.string.showpic_share_title);
                shareItem.shareDesc = topicModel.content;
                // The share link ends with the post's sid; the image is the post's first picture
                // and is left unset when the post has no pictures.
                shareItem.shareUrl = "http://petclinic.example/weixinh5/theme/page/pic?sid=" + topicModel.sid;
                if(topicModel.pics!=null && topicModel.pics.size()>0)
                    shareItem.shareImageUrl = topicModel.pics.get(0);
                SharePDPopupWindow shareDialog = new SharePDPopupWindow(getBaseActivity(), shareItem);
                shareDialog.show();
            }
        }else if (v == followView) {
            // The current follow state decides the request: following leads to a cancel request,
            // not following leads to an add request.
            setFollow(topicModel.hasfollow);
        }
    }

    /**
     * Uses a new NetUtil for each call instead of the activity's. On success it posts a
     * FollowUserEvent with the author's uid and the new state, false after a cancel and true after
     * an add; it does not change followView or hasfollow itself.
     */
    private void setFollow(final boolean hasfollow) {
        AbstractRequest mFollowUserRequest;
        if (hasfollow) {
            mFollowUserRequest = new FollowUserCancelRequest();
        } else {
            mFollowUserRequest = new FollowUserAddRequest();
        }
        mFollowUserRequest.addPostParam("DUID", Config.getUserToken(mContext));
        // fuid is sent as a string by concatenating the uid with an empty string.
        mFollowUserRequest.addPostParam("fuid", "" + topicModel.uid);
        NetUtil netUtil = new NetUtil();
        netUtil.AsyncString(mFollowUserRequest, new StringRequestCallBack() {

            // Only delegates to the base class; the response is read through errNo in updateUI.
            @Override
            public void parseJson(JSONObject jsonObject, boolean fromCache) throws Exception {
                super.parseJson(jsonObject, fromCache);
            }

            @Override
            public void updateUI(String jsons, boolean fromCache) {
                super.updateUI(jsons, fromCache);
                if (errNo == 0) {
                    if (hasfollow) {
                        EventBus.getDefault().post(new FollowUserEvent(topicModel.uid, false));
                    } else {
                        EventBus.getDefault().post(new FollowUserEvent(topicModel.uid, true));

                    }
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                super.onError(volleyError);
            }
        });
    }


    /**
     * Gives callers access to the follow button, which this card creates and owns.
     */
    public View getFollowView() {
        return followView;
    }
}
