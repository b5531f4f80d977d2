/*
 * Renders one list card as either the post header, when setInfo gets a PostDetailModel, or a
 * single reply row, when it gets a PostReplyModel. Both modes share one layout and switch by
 * hiding the header stub or the reply body. Reply views are looked up once in initView, but the
 * header is inflated lazily from a ViewStub on the first post bind and its views are cached. Reply
 * taps open the reply detail screen or toggle a like through a network request and then rebind.
 * The header's switch view calls back here to start the invite or reply screens.
 */
package com.taltatia.ddoctor.post.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.activity.EditReplyPostActivity;
import com.taltatia.ddoctor.activity.MyfriendlistActivity;
import com.taltatia.ddoctor.base.image.AvatarImageView;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.home.model.PostReplyModel;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.post.PostReplyDetailActivity;
import com.taltatia.ddoctor.post.model.PostDetailModel;
import com.taltatia.ddoctor.post.request.PostReplyAgreenRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.widget.PhotoWallView;

public class PostDetailCardView extends BaseCardView implements View.OnClickListener,PostDetailSwichView.PostDetailSwitchViewListener {
    /**
     * Assigned only on a post bind; the invite and reply callbacks do nothing while it is null.
     */
    private PostDetailModel postDetailModel;
    /**
     * Read by onClick for the reply body and like count; the reply body is hidden while the card
     * shows a post.
     */
    private PostReplyModel postReplyModel;

    private AvatarImageView postAvView;
    private BaseTextView postUserNameView;
    private BaseTextView dogNameView;
    private BaseTextView postTitleView,postcreateView,postAnswerNumView,postjoinView;
    private BaseTextView postContentView;
    private PhotoWallView  postPtWallView;
    /**
     * Stays null until the header stub is inflated, and setInfo uses that null as its "not yet
     * inflated" flag.
     */
    public View headerRootView;

    private View postLayout;
    private View postReplyView;
    public PostDetailSwichView postSwitchView;
    private ViewStub headerViewStub;

    private AvatarImageView replyAvView;
    private BaseTextView replyNameView;
    private PhotoWallView replyPtWallView;
    private BaseTextView replyContentView;
    private BaseTextView replyZanView;
    private BaseTextView replyPinglunView;


    public PostDetailCardView(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        // Kept after inflation, because ViewStub.setVisibility then applies to the inflated
        // header, which lets setInfo show or hide it.
        headerViewStub = (ViewStub) findInnerViewById(R.id.post_detail_header);
        postReplyView = findInnerViewById(R.id.post_reply_body);
        postLayout = findInnerViewById(R.id.post_reply_layout);
        replyAvView = (AvatarImageView) findInnerViewById(R.id.reply_avatar_view);
        replyNameView = (BaseTextView) findInnerViewById(R.id.reply_name);
        replyPtWallView = (PhotoWallView) findInnerViewById(R.id.photo_wall);
        replyContentView = (BaseTextView) findInnerViewById(R.id.reply_content);
        replyZanView = (BaseTextView) findInnerViewById(R.id.zan_num);
        replyPinglunView = (BaseTextView) findInnerViewById(R.id.pinglun);
        // The card itself handles these taps; onClick tells them apart by view identity.
        postReplyView.setOnClickListener(this);
        replyZanView.setOnClickListener(this);
        replyPinglunView.setOnClickListener(this);
    }

    @Override
    public void setInfo(Object object) {
        if(object instanceof PostDetailModel){
            postDetailModel = (PostDetailModel) object;
            // A ViewStub can be inflated only once, so this guard makes later post binds reuse the
            // cached header views.
            if (headerRootView == null){
                headerViewStub.inflate();
                headerRootView = findInnerViewById(R.id.postdetail_header_root);
                postSwitchView = (PostDetailSwichView)findInnerViewById(R.id.header_switch);
                postTitleView = (BaseTextView)findInnerViewById(R.id.post_title_text);
                postAvView = (AvatarImageView) findInnerViewById(R.id.post_avatar_view);
                postUserNameView = (BaseTextView) findInnerViewById(R.id.post_user_name);
                dogNameView = (BaseTextView) findInnerViewById(R.id.dog_name);
                postContentView = (BaseTextView) findInnerViewById(R.id.post_content_text);
                postPtWallView = (PhotoWallView)findInnerViewById(R.id.post_photo_wall);
                postcreateView = (BaseTextView) findInnerViewById(R.id.create_time);
                postAnswerNumView = (BaseTextView) findInnerViewById(R.id.post_answer_num);
                postjoinView = (BaseTextView) findInnerViewById(R.id.post_join_num);
            }
            // The card registers itself as the switch listener again on every post bind.
            postSwitchView.setPostDetailSwitchViewListener(this);
            postReplyView.setVisibility(View.GONE);
            headerViewStub.setVisibility(View.VISIBLE);

            postTitleView.setText(postDetailModel.postNewModel.titleSpa);
            postContentView.setText(postDetailModel.postNewModel.content);
            postcreateView.setText("创建于"+ Utils.TimeSinceNow(mContext,postDetailModel.postNewModel.create_time));
            // Example: reply_num 5 and participate_num 12 produce "5人回答｜" and "12人参与".
            postAnswerNumView.setText(postDetailModel.postNewModel.reply_num+"人回答"+"｜");
            postjoinView.setText(postDetailModel.postNewModel.participate_num+"人参与");
            postAvView.setInfo(postDetailModel.usetModel.avatar, postDetailModel.postNewModel.uid);
            postUserNameView.setText(postDetailModel.usetModel.name);
            // A family of 0 or more shows the name from Config.getDogTypeName; a negative value
            // hides the label.
            if (postDetailModel.usetModel.family>=0){
                dogNameView.setVisibility(View.VISIBLE);
                dogNameView.setText(Config.getDogTypeName(postDetailModel.usetModel.family));
            }else{
                dogNameView.setVisibility(View.GONE);
            }
            // Both branches set visibility, so a rebind clears whatever an earlier bind showed.
            if (postDetailModel.postNewModel.pics != null && postDetailModel.postNewModel.pics.size() > 0){
                postPtWallView.setVisibility(View.VISIBLE);
                postPtWallView.setUrls(postDetailModel.postNewModel.pics);
            }else {
                postPtWallView.setVisibility(View.GONE);
            }
        }else if(object instanceof  PostReplyModel){
            postReplyModel = (PostReplyModel) object;
            postReplyView.setVisibility(View.VISIBLE);
            headerViewStub.setVisibility(View.GONE);
            // postion comes from BaseCardView. The value 1 gets the triangle background, a 4dp
            // body top padding and 18dp layout top padding; every other value gets a white
            // background, 10dp and 13dp.
            if (postion == 1){
                postLayout.setBackgroundResource(R.drawable.icon_white_sanjiao);
                postReplyView.setPadding(0, Utils.dp2px(mContext,4),0,0);
                postLayout.setPadding(Utils.dp2px(mContext,15),Utils.dp2px(mContext,18),Utils.dp2px(mContext,15),0);
            }else {
                postLayout.setBackgroundResource(R.color.master_white_color);
                postReplyView.setPadding(0, Utils.dp2px(mContext,10),0,0);
                postLayout.setPadding(Utils.dp2px(mContext,15),Utils.dp2px(mContext,13),Utils.dp2px(mContext,15),0);
            }
            replyAvView.setInfo(postReplyModel.avatar,postReplyModel.uid);
            replyContentView.setText(postReplyModel.content);
            replyNameView.setText(postReplyModel.name);
            // Concatenating with "" passes a String; setText(int) would treat the number as a
            // string resource id.
            replyZanView.setText(""+postReplyModel.agree_num);
            replyPinglunView.setText(""+postReplyModel.comment_num);
            //点赞
            if (postReplyModel.ifagree == 1){
                Drawable leftDrawable = getResources().getDrawable(R.drawable.icon_postzan_yes);
                // setCompoundDrawables draws with the drawable's current bounds, so without this
                // line the icon would have no size and would not appear.
                leftDrawable.setBounds( 0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
                replyZanView.setCompoundDrawables( leftDrawable, null, null, null);
            }else {
                Drawable leftDrawable = getResources().getDrawable(R.drawable.icon_postzan_no);
                leftDrawable.setBounds( 0, 0, leftDrawable.getMinimumWidth(), leftDrawable.getMinimumHeight());
                replyZanView.setCompoundDrawables( leftDrawable, null, null, null);
            }
            if (postReplyModel.pics != null && postReplyModel.pics.size() > 0){
                replyPtWallView.setVisibility(View.VISIBLE);
                replyPtWallView.setUrls(postReplyModel.pics);
            }else {
                replyPtWallView.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.cardview_post_detail;
    }

    @Override
    public void onClick(View view) {
        // A tap is handled only when BaseUtils.isFastClick returns false.
        if (!BaseUtils.isFastClick()){
            if (view == postReplyView){
                Intent intent = new Intent();
                intent.putExtra("reply_id",postReplyModel.rid);
                intent.setClass(mContext, PostReplyDetailActivity.class);
                mContext.startActivity(intent);

            }else if (view == replyZanView){
                // The request is created before the login check; when the user is not logged in it
                // is dropped and the login screen opens instead.
                PostReplyAgreenRequest request = new PostReplyAgreenRequest();
                if (!Config.isLogin(mContext)) {
                    mContext.startActivity(new Intent(mContext, LoginActivity.class));
                } else {
                    String uid = Config.getUserToken(mContext);
                    request.addPostParam("DUID", uid);
                    request.addPostParam("rid", postReplyModel.rid + "");
                    request.addPostParam("type", "agree_num");
                    // The value sent is chosen from the current state: ifagree 0 sends "1", and
                    // any other value sends "0".
                    if (postReplyModel.ifagree == 0){
                        request.addPostParam("data", "1");
                    }else{
                        request.addPostParam("data", "0");
                    }
                    getBaseActivity().netUtil.AsyncString(request, new StringRequestCallBack() {
                        @Override
                        public void updateUI(String json, boolean isTmp) {
                            super.updateUI(json, isTmp);
                            // Local state changes only after the server returns errNo 0. Example:
                            // ifagree 0 and agree_num 7 become 1 and 8, and setInfo then redraws
                            // the count and icon.
                            if (errNo == 0){
                                if (postReplyModel.ifagree > 0){
                                    postReplyModel.ifagree = 0;
                                    postReplyModel.agree_num--;
                                }else {
                                    postReplyModel.ifagree = 1;
                                    postReplyModel.agree_num++;
                                }
                                setInfo(postReplyModel);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onInviteClicked() {
        // Invite opens the friend list with the post id as the "pid" extra, but only after a post
        // has been bound.
        if (postDetailModel != null){
            Intent intent = new Intent(mContext, MyfriendlistActivity.class);
            intent.putExtra("pid",postDetailModel.postNewModel.pid);
            mContext.startActivity(intent);
        }
    }

    @Override
    public void onReplyClicked() {
        if (postDetailModel != null){
            // Passes the post owner's uid, the title and the post id to the reply editor under the
            // keys below.
            Bundle bundle = new Bundle();
            bundle.putLong("post_user_id", postDetailModel.postNewModel.uid);
            bundle.putString("post_title", postDetailModel.postNewModel.title);
            bundle.putLong("post_id", postDetailModel.postNewModel.pid);
            Intent intent = new Intent(mContext, EditReplyPostActivity.class);
            intent.putExtras(bundle);
            mContext.startActivity(intent);
        }
    }
}
