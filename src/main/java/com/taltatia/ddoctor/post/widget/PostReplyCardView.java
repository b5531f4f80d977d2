/*
 * Renders one row of a post-reply list, either the reply's header block or a single comment,
 * depending on the model type passed to setInfo. Views found in initView are reused on every
 * setInfo call, and the header's own views are looked up only once its stub is inflated. Clicking
 * a comment row posts a ReplyToUserEventModel on the default EventBus carrying the commenter's uid
 * and name and the card's position. setLastLine switches which separator line is shown.
 */
package com.taltatia.ddoctor.post.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewStub;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.image.AvatarImageView;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.utils.StringFormatUtil;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.post.model.PostReplyCmmtModel;
import com.taltatia.ddoctor.post.model.PostReplyDetailTopModel;
import com.taltatia.ddoctor.topic.event.ReplyToUserEventModel;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.widget.PhotoWallView;

import org.greenrobot.eventbus.EventBus;

/**
 * After setInfo, at most one of the two model fields is non-null, so onClick can tell which kind
 * of content the card currently shows.
 */
public class PostReplyCardView extends BaseCardView implements View.OnClickListener {

    private View replyRootView;
    private AvatarImageView replyAvatarImageView;
    private BaseTextView replyNameBaseTextView;
    private BaseTextView replyTimeBaseTextView;
    private BaseTextView replyContentBaseTextView;
    private PostReplyCmmtModel postReplyCmmtModel;
    private PostReplyDetailTopModel postReplyDetailTopModel;
    private View normalLine;
    private View lastLine;

    /**
     * After inflation, a ViewStub forwards setVisibility to the inflated layout, so this field
     * still shows or hides the header.
     */
    private ViewStub headerView;
    /**
     * Also serves as the flag for whether the header stub has been inflated: null means not yet.
     */
    private BaseTextView replyContent;
    private BaseTextView headerCreateTimeView;
    private BaseTextView headerCommentNumTextView;
    private View headerCommentEmptyView;
    private PhotoWallView headerPhotoWallView;

    public PostReplyCardView(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        headerView = (ViewStub) findInnerViewById(R.id.reply_cmmt_header);
        replyRootView = findInnerViewById(R.id.reply_cmmt_body);
        replyAvatarImageView = (AvatarImageView) findInnerViewById(R.id.reply_av);
        replyNameBaseTextView = (BaseTextView) findInnerViewById(R.id.reply_name);
        replyTimeBaseTextView = (BaseTextView) findInnerViewById(R.id.reply_time);
        replyContentBaseTextView = (BaseTextView) findInnerViewById(R.id.reply_content);
        normalLine = findInnerViewById(R.id.line);
        lastLine = findInnerViewById(R.id.lastline);
    }

    @Override
    public void setInfo(Object model) {

        if (model instanceof PostReplyDetailTopModel) {
            postReplyDetailTopModel = (PostReplyDetailTopModel) model;
            postReplyCmmtModel = null;
            // The header stub is inflated lazily the first time a top model is shown
            if (replyContent == null) {
                // A ViewStub can be inflated only once and throws if inflated again, which the
                // null check on replyContent prevents.
                headerView.inflate();

                // These views exist only after inflation, which is why they are not looked up in
                // initView.
                headerPhotoWallView = (PhotoWallView) findInnerViewById(R.id.photo_wall);
                replyContent = (BaseTextView) findInnerViewById(R.id.post_reply_content);
                headerCreateTimeView = (BaseTextView) findInnerViewById(R.id.create_time);
                headerCommentNumTextView = (BaseTextView) findInnerViewById(R.id.comment_num);
                headerCommentEmptyView = findInnerViewById(R.id.comment_empty);
            }

            // Each branch sets the visibility of both the header and the body, because a card that
            // last showed one model type can be handed the other.
            headerView.setVisibility(View.VISIBLE);
            replyRootView.setVisibility(View.GONE);
            headerCreateTimeView.setText("创建于" + Utils.TimeSinceNow(mContext, postReplyDetailTopModel.postReplyModel.create_time));

            // The empty placeholder appears only when comment_num is exactly 0.
            headerCommentEmptyView.setVisibility((postReplyDetailTopModel.postReplyModel.comment_num == 0) ? View.VISIBLE : View.GONE);
            headerCommentNumTextView.setText(String.format("评论 （共%s条）", postReplyDetailTopModel.postReplyModel.getCommentNumString()));

            // The photo wall is hidden when pics is null or empty, so a card showing a new model
            // never keeps the previous model's photos.
            if (postReplyDetailTopModel.postReplyModel.pics != null && postReplyDetailTopModel.postReplyModel.pics.size() > 0) {
                headerPhotoWallView.setVisibility(View.VISIBLE);
                headerPhotoWallView.setUrls(postReplyDetailTopModel.postReplyModel.pics);
            } else
                headerPhotoWallView.setVisibility(View.GONE);

            replyContent.setText(postReplyDetailTopModel.postReplyModel.content);
        } else if (model instanceof PostReplyCmmtModel) {
            postReplyCmmtModel = (PostReplyCmmtModel) model;
            postReplyDetailTopModel = null;
            headerView.setVisibility(View.GONE);
            replyRootView.setVisibility(View.VISIBLE);
            // Only comment rows get the click listener; header content never registers one.
            replyRootView.setOnClickListener(this);
            replyNameBaseTextView.setText(postReplyCmmtModel.from_name);
            replyAvatarImageView.setInfo(postReplyCmmtModel.from_avatar,postReplyCmmtModel.from_uid);
            replyTimeBaseTextView.setText(StringFormatUtil.getTimeStamp(postReplyCmmtModel.create_time));
            replyContentBaseTextView.setText(postReplyCmmtModel.getContent());
        }

    }

    /**
     * Exactly one separator is visible: with islast true, lastLine shows and normalLine is hidden,
     * and false gives the reverse.
     */
    public void setLastLine(boolean islast) {
        normalLine.setVisibility(islast ? View.GONE : View.VISIBLE);
        lastLine.setVisibility(islast ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getLayoutId() {
        return R.layout.cardview_post_reply_cmmt;
    }

    @Override
    public void onClick(View v) {
        // Rapid repeat taps are dropped before any event is posted.
        if (BaseUtils.isFastClick()) {
            return;
        }

        if (replyRootView == v) {
            // The event is posted only when the card holds a comment model.
            if (postReplyCmmtModel != null)
                EventBus.getDefault().post(new ReplyToUserEventModel(postReplyCmmtModel.from_uid, postReplyCmmtModel.from_name, postion));
        }

    }

}
