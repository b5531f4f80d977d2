/*
 * A list card for one picture topic. It binds a TopicModel into author, content, dog type, photo
 * wall, comment and agree counts, and up to five avatars of agreeing users, and it routes taps.
 * initView must run before setInfo, because setInfo writes into the views it finds. Body and
 * content taps open the reply list, and the comment count opens it with input shown. The agree
 * icon toggles the agree state on the server, then updates the model and animates. Share opens a
 * share popup. Delete posts a request whose success is broadcast as TopicModelUpdateEvent. Async
 * callbacks compare against topicModel because the card may be rebound to another topic while a
 * request is pending.
 */
package com.taltatia.ddoctor.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.image.AvatarImageView;
import com.taltatia.ddoctor.base.net.NetUtil;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.event.TopicModelUpdateEvent;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
import com.taltatia.ddoctor.topic.model.AgreeUserModel;
import com.taltatia.ddoctor.topic.model.TopicModel;
import com.taltatia.ddoctor.topic.request.SubmitTopicZanRequest;
import com.taltatia.ddoctor.topic.ui.TopicReplyListActivity;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.widget.PhotoWallView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MyCutePicCardView extends BaseCardView implements View.OnClickListener {

    private BaseTextView usernameTextView;
    private BaseTextView positionTextView;
    private BaseTextView contentTextView;
    private BaseTextView dogTextView;
    private BaseTextView agreenumTextView;
    private BaseTextView pinglunTextView;
    private View shareView;

    public MyCutePicCardView(Context context) {
        super(context);
    }
    private TopicModel topicModel;
    
    private AvatarImageView agreeImageView1;
    private ImageView agreeImageView;
    private ImageView agreeAnimImageView;
    private AvatarImageView agreeImageView2;
    private AvatarImageView agreeImageView3;
    private AvatarImageView agreeImageView4;
    /**
     * Holds the five agree avatars in slot order, so setInfo can fill them by index.
     */
    private ArrayList<AvatarImageView> avatarImageViews;
    private AvatarImageView agreeImageView5;
    private AvatarImageView avatarImageView;
    private PhotoWallView photoWallView;
    public View topicBodyView;

    @Override
    protected void initView() {
        topicBodyView = findInnerViewById(R.id.topicbody);
        topicBodyView.setOnClickListener(this);
        shareView = findInnerViewById(R.id.share);
        shareView.setOnClickListener(this);
        delView = findInnerViewById(R.id.del_text);
        // This card always shows its delete control, whatever topic it holds.
        delView.setVisibility(View.VISIBLE);
        delView.setOnClickListener(this);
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

    @Override
    public void setInfo(Object model) {
        if (model instanceof TopicModel) {
            // Kept so click handlers and callbacks know which topic is shown. A model that is not
            // a TopicModel leaves the card unchanged.
            topicModel = (TopicModel) model; 
            agreeImageView.setImageResource(topicModel.hasagree ? R.drawable.icon_zan_yes : R.drawable.icon_zan_no);
            agreeImageView.setOnClickListener(this);
            agreeAnimImageView.setOnClickListener(this);
            agreenumTextView.setText(String.format("%s", topicModel.getAgreeNumString()));
            // Example: with three agreeing users, slots 0 to 2 show avatars and slots 3 and 4 are
            // hidden. With more than five users, only the first five appear.
            int c = avatarImageViews.size();
            int agreenum = topicModel.agreeUserModels.size();
            for (int i = 0; i < c; i++) {
                if (i < agreenum) {
                    avatarImageViews.get(i).setVisibility(View.VISIBLE);
                    avatarImageViews.get(i).setInfo(topicModel.agreeUserModels.get(i).avartar, topicModel.agreeUserModels.get(i).uid);
                } else {
                    avatarImageViews.get(i).setVisibility(View.GONE);
                }
            }
            avatarImageView.setInfo(topicModel.avatar, topicModel.uid);
            usernameTextView.setText(topicModel.name);
            positionTextView.setText(topicModel.getPosition());
            contentTextView.setVisibility(topicModel.isEmptyContent() ? View.GONE : View.VISIBLE);
            contentTextView.setText(topicModel.getContent());
            // LinkMovementMethod makes links in the content tappable. The click listener set next
            // lets other taps open the reply list.
            contentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            contentTextView.setOnClickListener(this);
            pinglunTextView.setText(String.format("%s", topicModel.getCommentNumString()));
            pinglunTextView.setOnClickListener(this);
            // A negative family means no dog type, so that row is hidden.
            if (topicModel.family >= 0) {
                dogTextView.setVisibility(View.VISIBLE);
                dogTextView.setText(Config.getDogTypeName(topicModel.family));
            } else {
                dogTextView.setVisibility(View.GONE);
            }
            if (topicModel.pics.size() > 0) {
                photoWallView.setVisibility(View.VISIBLE);
                photoWallView.setUrls(topicModel.pics);
            } else {
                photoWallView.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.cardview_mycutepic_activity;
    }

    @Override
    public void onClick(View v) {
        // Rapid repeated taps are dropped first. A card that was never bound ignores every tap.
        if (BaseUtils.isFastClick()) {
            return;
        }
        if (null == topicModel) {
            return;
        }
        if (pinglunTextView == v) {
            Intent intent = new Intent(getContext(), TopicReplyListActivity.class);
            intent.putExtra("BUNDLE_SID", topicModel.sid);
            intent.putExtra("BUNDLE_SHOW_INPUT", true);
            getContext().startActivity(intent);
        } else if (v == topicBodyView || v == contentTextView) {
            Intent intent = new Intent(getContext(), TopicReplyListActivity.class);
            intent.putExtra("BUNDLE_SID", topicModel.sid);
            getContext().startActivity(intent);
        } else if (v == agreeImageView) {
            // Captures the topic at tap time, since the card can be rebound before the response
            // arrives.
            final TopicModel model = topicModel;
            SubmitTopicZanRequest submitTopicZanRequest = new SubmitTopicZanRequest();
            submitTopicZanRequest.addPostParam("sid", topicModel.sid);
            submitTopicZanRequest.addPostParam("tid", topicModel.tid);
            // Tells the server the direction of the toggle: "1" when the topic is already agreed,
            // "0" when it is not.
            submitTopicZanRequest.addPostParam("type", topicModel.hasagree ? "1" : "0");
            getBaseActivity().netUtil.AsyncString(submitTopicZanRequest, new StringRequestCallBack() {
                @Override
                public void updateUI(String response, boolean fromCache) {
                    super.updateUI(response, fromCache);
                    // The model changes only when the server reports errNo 0. Otherwise both the
                    // model and the UI stay as they were.
                    if (errNo == 0) {
                        model.hasagree = !model.hasagree;
                        //刷新UI
                        AgreeUserModel agreeUserModel = new AgreeUserModel();

                        /**
                         * 点赞时头像插入列表最前，取消点赞时从列表删除
                         */
                        agreeUserModel.uid = Config.getUserId(DogDoctor.getInstance());
                        agreeUserModel.sid = model.sid;
                        agreeUserModel.tid = model.tid;
                        if (null != Config.getUserInfo(DogDoctor.getInstance())) {
                            agreeUserModel.avartar = Config.getUserInfo(DogDoctor.getInstance()).avatar;
                        }

                        // Example: with agree_num 4 and not yet agreed, success sets hasagree
                        // true, agree_num 5 and puts the user's entry at index 0, so their avatar
                        // fills the first slot on the next setInfo.
                        if (model.hasagree) {
                            model.agree_num++;
                            model.agreeUserModels.add(0, agreeUserModel);
                        } else {
                            model.agree_num--;
                            // Removal passes a newly built entry, so which entry goes depends on
                            // how AgreeUserModel defines equality.
                            model.agreeUserModels.remove(agreeUserModel);
                        }

                        // If the card now shows another topic, the captured model is still
                        // updated, but the animation and redraw are skipped.
                        if (topicModel != model) return;
                        agreeImageView.setVisibility(View.GONE);
                        agreeAnimImageView.setVisibility(View.VISIBLE);
                        agreeAnimImageView.setImageResource(R.drawable.zan_anim);
                        AnimationDrawable animationDrawable = (AnimationDrawable) (agreeAnimImageView.getDrawable());
                        animationDrawable.start();

                        // After 300 ms the animation view is hidden. The card is rebound from the
                        // updated model to refresh the icon, count and avatars, but only if it
                        // still shows the same topic.
                        getBaseActivity().netUtil.getHandler().runWithDelay(new Runnable() {
                            @Override
                            public void run() {
                                agreeAnimImageView.setVisibility(View.GONE);
                                if (topicModel == model) setInfo(model);
                                agreeImageView.setVisibility(View.VISIBLE);
                            }
                        }, 300);
                    }
                }
            });
        } else if (v == shareView) {
            if (null != topicModel) {
                ShareItem shareItem = new ShareItem();
                shareItem.shareTitle = mContext.getString(R.string.showpic_share_title);
                shareItem.shareSingleDesc = mContext.getString(R.string.showpic_share_title);
                shareItem.shareDesc = topicModel.content;
                // The share link is built from the topic's sid. The first picture, when there is
                // one, becomes the share image.
                shareItem.shareUrl = "http://share.example/weixinh5/theme/page/pic?sid=" + topicModel.sid;
                if (null != topicModel.pics && topicModel.pics.size() > 0) {
                    shareItem.shareImageUrl = topicModel.pics.get(0);
                }
                SharePDPopupWindow shareDialog = new SharePDPopupWindow(getBaseActivity(), shareItem);
                shareDialog.show();
            }
        } else if (v == delView) {
            delItem();
        }
    }

    public View getDelView() {
        return delView;
    }

    private View delView;

    /**
     * Deletes the bound topic using the user's token and its sid, through a new NetUtil rather
     * than the activity's.
     */
    private void delItem() {
        MyCutePicDelRequest mMyCutePicDelRequest = new MyCutePicDelRequest();
        mMyCutePicDelRequest.addPostParam("DUID", Config.getUserToken(mContext));
        mMyCutePicDelRequest.addPostParam("sid", topicModel.sid);
        NetUtil netUtil = new NetUtil();
        netUtil.AsyncString(mMyCutePicDelRequest, new StringRequestCallBack() {
            // Starts at -1, so the success branch runs only when the response actually carries
            // errNo 0.
            public int errNO = -1;
            public String errstr;

            @Override
            public void parseJson(JSONObject jsonObject, boolean fromCache) throws Exception {
                super.parseJson(jsonObject, fromCache);
                errNO = jsonObject.optInt("errNo");
                errstr = jsonObject.optString("errstr");
            }

            @Override
            public void updateUI(String response, boolean fromCache) {
                super.updateUI(response, fromCache);

                if (errNO == 0) {
                    // The activity's subscriber receives this event and removes the topic from its
                    // adapter.
                    EventBus.getDefault().post(new TopicModelUpdateEvent(topicModel));
                    Utils.showToast("删除成功！");
                } else {
                    // On failure the server's error string is shown as the toast.
                    Utils.showToast(errstr);
                }
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);
            }
        });
    }

}
