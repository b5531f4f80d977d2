/*
 * Renders one list card that shows either a topic's header or a single reply row, depending on the
 * model passed to setInfo. initView finds the reply views and the header ViewStub. The header's
 * own views are looked up only on the first TopicModel bind, after the stub is inflated, so those
 * fields stay null until then. Which of topicModel and topicReplyModel is non-null marks the
 * current mode. onClick uses that mode to post a reply-to-user event, send an agree toggle request
 * or send a follow request. A successful agree request updates the model locally, plays a short
 * animation and rebinds through setInfo.
 */
package com.taltatia.ddoctor.topic.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.image.AvatarImageView;
import com.taltatia.ddoctor.base.net.AbstractRequest;
import com.taltatia.ddoctor.base.net.NetUtil;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.utils.StringFormatUtil;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.topic.event.FollowUserEvent;
import com.taltatia.ddoctor.topic.event.ReplyToUserEventModel;
import com.taltatia.ddoctor.topic.model.AgreeUserModel;
import com.taltatia.ddoctor.topic.model.TopicModel;
import com.taltatia.ddoctor.topic.model.TopicReplyModel;
import com.taltatia.ddoctor.topic.request.SubmitTopicZanRequest;
import com.taltatia.ddoctor.user.FollowUserAddRequest;
import com.taltatia.ddoctor.user.FollowUserCancelRequest;
import com.taltatia.ddoctor.view.widget.PhotoWallView;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class TopicReplyCardView extends BaseCardView implements View.OnClickListener {

    private View replyRootView;
    private BaseTextView replyNameBaseTextView;
    private BaseTextView replyTimeBaseTextView;
    private BaseTextView replyContentBaseTextView;
    private AvatarImageView replyAvatarImageView;
    /**
     * Lives inside the header stub, so it stays null until a TopicModel has been bound at least
     * once.
     */
    private BaseTextView followView;
    private View normalLine;
    private View lastLine;



    public TopicReplyCardView(Context context){
        super(context);
    }

    /**
     * After setInfo with a TopicModel or a TopicReplyModel, only the matching one of these two
     * fields is set and the other is cleared; onClick relies on that to know which branch applies.
     */
    private TopicModel topicModel;
    private TopicReplyModel topicReplyModel;

    /**
     * Before inflation, setting this stub to GONE only hides the stub itself. After inflate(),
     * ViewStub forwards setVisibility to the inflated header, so the same calls keep working in
     * both states.
     */
    private ViewStub headerView;

    private AvatarImageView headerAvatarImageView;
    private PhotoWallView headerPhotoWallView;
    private BaseTextView headerUsernameTextView;
    private BaseTextView headerPositionTextView;
    private BaseTextView headerDogTextView;
    private BaseTextView headerContentTextView;

    private ImageView headerAgreeImageView;
    private ImageView agreeAnimImageView;

    private BaseTextView heaqderAgreeNumTextView;

    private BaseTextView heaqderCommentNumTextView;
    private View heaqderCommentEmptyView;

    /**
     * Holds the five agree-avatar slots in order, so slot i shows the i-th entry of
     * agreeUserModels.
     */
    private ArrayList<AvatarImageView> headerAvatarImageViews;

    private AvatarImageView headerAgreeImageView1;
    private AvatarImageView headerAgreeImageView2;
    private AvatarImageView headerAgreeImageView3;
    private AvatarImageView headerAgreeImageView4;
    private AvatarImageView headerAgreeImageView5;

    @Override
    protected void initView() {

        headerView = (ViewStub)findInnerViewById(R.id.topicheader);

        replyRootView = findInnerViewById(R.id.replybody);

        replyAvatarImageView = (AvatarImageView)findInnerViewById(R.id.reply_av);
        replyNameBaseTextView = (BaseTextView)findInnerViewById(R.id.reply_name);
        replyTimeBaseTextView = (BaseTextView)findInnerViewById(R.id.reply_time);
        replyContentBaseTextView = (BaseTextView)findInnerViewById(R.id.reply_content);
        normalLine = findInnerViewById(R.id.line);
        lastLine = findInnerViewById(R.id.lastline);

    }

    @Override
    public void setInfo(Object model) {
        if (model instanceof TopicModel){
            topicModel = (TopicModel) model;
            topicReplyModel = null;

            // headerAgreeImageView doubles as the "header already inflated" flag, because a
            // ViewStub can be inflated only once; a second inflate() would throw since the stub
            // has left its parent.
            if (headerAgreeImageView  == null){//初始化header
                headerView.inflate();
                followView = (BaseTextView) findInnerViewById(R.id.follow_text);
                headerAvatarImageView = (AvatarImageView)findInnerViewById(R.id.av);
                headerPhotoWallView = (PhotoWallView) findInnerViewById(R.id.photo_wall);
                headerUsernameTextView = (BaseTextView)findInnerViewById(R.id.username);
                headerPositionTextView = (BaseTextView)findInnerViewById(R.id.position);
                headerDogTextView = (BaseTextView)findInnerViewById(R.id.dog);
                headerContentTextView = (BaseTextView)findInnerViewById(R.id.title);

                headerAgreeImageView = (ImageView)findInnerViewById(R.id.agree_icon);
                agreeAnimImageView = (ImageView)findInnerViewById(R.id.agree_icon_anim);
                heaqderAgreeNumTextView = (BaseTextView)findInnerViewById(R.id.agree_num);

                heaqderCommentNumTextView = (BaseTextView)findInnerViewById(R.id.comment_num);
                heaqderCommentEmptyView = findInnerViewById(R.id.comment_empty);

                headerAvatarImageViews = new ArrayList<>();
                headerAgreeImageView1 = (AvatarImageView)findInnerViewById(R.id.agree_av_1);
                headerAvatarImageViews.add(headerAgreeImageView1);
                headerAgreeImageView2 = (AvatarImageView)findInnerViewById(R.id.agree_av_2);
                headerAvatarImageViews.add(headerAgreeImageView2);
                headerAgreeImageView3 = (AvatarImageView)findInnerViewById(R.id.agree_av_3);
                headerAvatarImageViews.add(headerAgreeImageView3);
                headerAgreeImageView4 = (AvatarImageView)findInnerViewById(R.id.agree_av_4);
                headerAvatarImageViews.add(headerAgreeImageView4);
                headerAgreeImageView5 = (AvatarImageView)findInnerViewById(R.id.agree_av_5);
                headerAvatarImageViews.add(headerAgreeImageView5);

            }

            // Listeners are re-attached on every bind, which is harmless because each call
            // replaces the previous listener with this card.
            followView.setOnClickListener(this);
            headerView.setVisibility(VISIBLE);
            replyRootView.setVisibility(GONE);

            // The icon reflects hasagree as it stands now; the agree request later sends the
            // opposite action based on the same flag.
            headerAgreeImageView.setImageResource(topicModel.hasagree?R.drawable.icon_zan_yes:R.drawable.icon_zan_no);
            headerAgreeImageView.setOnClickListener(this);
            agreeAnimImageView.setOnClickListener(this);
            heaqderAgreeNumTextView.setText(String.format("%s",topicModel.getAgreeNumString()));

            // The empty-comments placeholder shows only when comment_num is exactly 0.
            heaqderCommentEmptyView.setVisibility(topicModel.comment_num == 0?View.VISIBLE:View.GONE);
            heaqderCommentNumTextView.setText(String.format("评论 （共%s条）",topicModel.getCommentNumString()));

            // Fills as many slots as there are agreeing users and hides the rest; with 3 users,
            // slots 0 to 2 show avatars and slots 3 and 4 are GONE. With more than five users,
            // only the first five appear.
            int size = headerAvatarImageViews.size();
            int agreenum = topicModel.agreeUserModels.size();
            for(int i = 0;i<size;i++){
                if (i<agreenum){
                    headerAvatarImageViews.get(i).setVisibility(VISIBLE);
                    headerAvatarImageViews.get(i).setInfo(topicModel.agreeUserModels.get(i).avartar,topicModel.agreeUserModels.get(i).uid);
                }else{
                    headerAvatarImageViews.get(i).setVisibility(GONE);
                }

            }

            headerAvatarImageView.setInfo(topicModel.avatar,topicModel.uid);
            headerUsernameTextView.setText(topicModel.name);
            headerPositionTextView.setText(topicModel.getPosition());
            headerContentTextView.setVisibility(topicModel.isEmptyContent()?View.GONE:View.VISIBLE);
            headerContentTextView.setText(topicModel.getContent());
            headerContentTextView.setOnClickListener(this);
            // LinkMovementMethod lets clickable spans in the content, such as TopicSpan, receive
            // taps.
            headerContentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // A negative family hides the dog label, and any value of 0 or more is shown through
            // Config.getDogTypeName.
            if (topicModel.family >= 0) {
                headerDogTextView.setVisibility(View.VISIBLE);
                headerDogTextView.setText(Config.getDogTypeName(topicModel.family));
            }else{
                headerDogTextView.setVisibility(View.GONE);
            }
            if (topicModel.pics.size() > 0) {
                headerPhotoWallView.setVisibility(View.VISIBLE);
                headerPhotoWallView.setUrls(topicModel.pics);
            } else {
                headerPhotoWallView.setVisibility(View.GONE);
            }
            // Only the button's text and style change here; the follow request itself is chosen
            // from hasfollow in setFollow.
            if (topicModel.hasfollow){

                followView.setText("已关注");
                followView.setTextColor(getResources().getColor(R.color.master_text_color_hint));
                followView.setBackgroundResource(R.drawable.master_btn_line_grey);

            }else{
                followView.setTextColor(getResources().getColor(R.color.master_text_color_nav));
                followView.setBackgroundResource(R.drawable.master_btn_line_red);
                followView.setText("关注Ta");
            }
        }else if (model instanceof TopicReplyModel){
            topicModel = null;
            topicReplyModel = (TopicReplyModel)model;
            headerView.setVisibility(GONE);
            replyRootView.setVisibility(VISIBLE);
            replyRootView.setOnClickListener(this);
            replyNameBaseTextView.setText(topicReplyModel.from_name);
            replyAvatarImageView.setInfo(topicReplyModel.from_avatar,topicReplyModel.from_uid);
            replyTimeBaseTextView.setText(StringFormatUtil.getTimeStamp(topicReplyModel.create_time));
            replyContentBaseTextView.setText(topicReplyModel.getContent());

        }
    }

    /**
     * Shows exactly one of the two dividers: the last-line divider when islast is true, otherwise
     * the normal one.
     */
    public void setLastLine(boolean islast){
        normalLine.setVisibility(islast?View.GONE:View.VISIBLE);
        lastLine.setVisibility(islast?View.VISIBLE:View.GONE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.cardview_topic_reply;
    }

    @Override
    public void onClick(View v) {
        // Drops taps that BaseUtils.isFastClick reports as too quick, so a double tap cannot send
        // two agree or follow requests.
        if (BaseUtils.isFastClick()) {
            return;
        }

        // The null checks on the models keep a stale listener from acting after the card has been
        // rebound to the other mode.
        if (replyRootView == v && topicReplyModel != null){
            //回复指定人
            EventBus.getDefault().post(new ReplyToUserEventModel(topicReplyModel.from_uid,topicReplyModel.from_name,postion));
        }else if (v == headerAgreeImageView && topicModel != null){
            //点赞 取消点赞
            SubmitTopicZanRequest submitTopicZanRequest = new SubmitTopicZanRequest();
            submitTopicZanRequest.addPostParam("sid",topicModel.sid);
            submitTopicZanRequest.addPostParam("tid",topicModel.tid);
            // Sends "1" when the topic is already agreed and "0" otherwise, so the request asks
            // for the opposite of the current state.
            submitTopicZanRequest.addPostParam("type",topicModel.hasagree?"1":"0");
            getBaseActivity().netUtil.AsyncString(submitTopicZanRequest, new StringRequestCallBack(){
                @Override
                public void updateUI(String response, boolean fromMemCache) {
                    super.updateUI(response, fromMemCache);

                    // The local model changes only when errNo is 0 after super.updateUI; on any
                    // other result the icon and count stay as they were.
                    if (errNo == 0){
                        topicModel.hasagree = !topicModel.hasagree;

                        // Builds an entry for the current user. Removal passes a fresh object, so
                        // List.remove finds the existing entry only if AgreeUserModel's equals
                        // matches it.
                        AgreeUserModel agreeUserModel = new AgreeUserModel();
                        agreeUserModel.uid = Config.getUserId(DogDoctor.getInstance());
                        agreeUserModel.sid = topicModel.sid;
                        agreeUserModel.tid = topicModel.tid;
                        if (Config.getUserInfo(DogDoctor.getInstance()) != null){
                            agreeUserModel.avartar = Config.getUserInfo(DogDoctor.getInstance()).avatar;
                        }
                        // Example: agreeing with agree_num 4 makes it 5 and puts the user first,
                        // so the avatar appears in slot 0 on the rebind; un-agreeing reverses
                        // both.
                        if (topicModel.hasagree){
                            topicModel.agree_num++;
                            topicModel.agreeUserModels.add(0,agreeUserModel);

                        }else{
                            topicModel.agree_num--;
                            topicModel.agreeUserModels.remove(agreeUserModel);

                        }
                        headerAgreeImageView.setVisibility(GONE);
                        agreeAnimImageView.setVisibility(VISIBLE);
                        agreeAnimImageView.setImageResource(R.drawable.zan_anim);
                        // The cast requires R.drawable.zan_anim to be an animation-list drawable.
                        AnimationDrawable animationDrawable = (AnimationDrawable) agreeAnimImageView.getDrawable();
                        animationDrawable.start();
                        // After 300 ms the animation view is hidden, setInfo redraws the icon,
                        // count and avatars from the updated model, and only then is the static
                        // icon shown again.
                        getBaseActivity().netUtil.getHandler().runWithDelay(new Runnable() {
                            @Override
                            public void run() {
                                agreeAnimImageView.setVisibility(GONE);
                                setInfo(topicModel);
                                headerAgreeImageView.setVisibility(VISIBLE);
                            }
                        },300L);


                    }
                }
            });

        }else if (v == followView){
            // followView exists only in header mode, so this branch is reached only when a
            // TopicModel has been bound.
            setFollow(topicModel.hasfollow);
        }
    }

    /**
     * Picks the cancel request when already following and the add request otherwise. On success it
     * posts a FollowUserEvent with the new state. It does not change topicModel.hasfollow, so the
     * button restyles only when setInfo runs again.
     */
    private void setFollow(boolean hasfollow){
        AbstractRequest mFollowUserRequest;
        if (hasfollow){
            mFollowUserRequest = new FollowUserCancelRequest();
        }else{
            mFollowUserRequest = new FollowUserAddRequest();
        }

        // DUID carries the current user's token and fuid the topic author's uid.
        mFollowUserRequest.addPostParam("DUID", Config.getUserToken(mContext));
        mFollowUserRequest.addPostParam("fuid", "" + topicModel.uid);

        NetUtil util = new NetUtil();

        util.AsyncString(mFollowUserRequest, new StringRequestCallBack() {


            @Override
            public void parseJson(JSONObject json, boolean fromMemCache) throws Exception {
                super.parseJson(json, fromMemCache);

            }

            @Override
            public void updateUI(String response, boolean fromMemCache) {
                super.updateUI(response, fromMemCache);
                if (errNo == 0) {
                    if (hasfollow){
                        EventBus.getDefault().post(new FollowUserEvent(topicModel.uid,false));
                    }else{
                        EventBus.getDefault().post(new FollowUserEvent(topicModel.uid,true));
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
                super.onError(error);

            }
        });
    }
}
