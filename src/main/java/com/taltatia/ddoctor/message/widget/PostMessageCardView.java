/*
 * Card for one PostMessageModel in a message list. setInfo fills the child views that initView
 * looks up: avatar, a "name action" line, content, relative time and an unread dot. A tap clears
 * the dot, marks the model read in memory and opens either the picture's reply list or the post
 * reply detail, chosen by the target field.
 */
package com.taltatia.ddoctor.message.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.image.AvatarImageView;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.message.model.PostMessageModel;
import com.taltatia.ddoctor.post.PostReplyDetailActivity;
import com.taltatia.ddoctor.topic.ui.TopicReplyListActivity;
import com.taltatia.ddoctor.utils.Utils;

/**
 * A message about the user's writing: who, what they did, when; a tap opens what it is about.
 */
public class PostMessageCardView extends BaseCardView implements View.OnClickListener {
    /**
     * Kept from setInfo so onClick can read the target and ids; onClick relies on setInfo having
     * run.
     */
    private PostMessageModel itemData;
    private View isreadView;
    private AvatarImageView userIconView;
    private BaseTextView userNameView;
    private BaseTextView contentView;
    private BaseTextView timeView;

    public PostMessageCardView(Context context) {
        super(context);
    }

    @Override
    public int getLayoutId() {
        return R.layout.cardview_post_message;
    }

    @Override
    protected void initView() {
        isreadView = findInnerViewById(R.id.is_read);
        userIconView = (AvatarImageView) findInnerViewById(R.id.user_icon);
        userNameView = (BaseTextView) findInnerViewById(R.id.user_name);
        contentView = (BaseTextView) findInnerViewById(R.id.reply_content);
        timeView = (BaseTextView) findInnerViewById(R.id.time_text);
        findInnerViewById(R.id.cardview_root).setOnClickListener(this);
    }

    // what the sender did, after the name
    protected String getAction() {
        return "回复了你的帖子";
    }

    @Override
    public void setInfo(Object obj) {
        itemData = (PostMessageModel) obj;
        userIconView.setInfo(itemData.avatar, itemData.msgfromuid);
        // Subclasses change only getAction, so every variant shares this "name action" format.
        userNameView.setText(itemData.name + " " + getAction());
        contentView.setText(itemData.content);
        timeView.setText(Utils.timeSinceNow(mContext, itemData.update_time));
        // 0 means unread; any other value hides the dot but keeps its space, because INVISIBLE
        // does not collapse the layout.
        isreadView.setVisibility(itemData.is_read == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    // opens the picture or the post reply that the message is about, which marks it read
    @Override
    public void onClick(View v) {
        isreadView.setVisibility(View.INVISIBLE);
        // Updating the model as well keeps the dot hidden if this card is later rebound to the
        // same item.
        itemData.is_read = 1;
        Intent intent = new Intent();
        // The picture screen takes both ids as strings under BaseActivity's keys, while the reply
        // detail takes them as longs.
        if (PostMessageModel.TARGET_PICTURE.equals(itemData.target)) {
            intent.setClass(mContext, TopicReplyListActivity.class);
            intent.putExtra(BaseActivity.BUNDLE_SID, String.valueOf(itemData.xid));
            intent.putExtra(BaseActivity.BUNDLE_MID, String.valueOf(itemData.mid));
        } else {
            intent.setClass(mContext, PostReplyDetailActivity.class);
            intent.putExtra("reply_id", itemData.xid);
            intent.putExtra("msg_id", itemData.mid);
        }
        mContext.startActivity(intent);
    }
}
