/*
 * A message-list card that shows one of two parts of the same layout: either a single
 * question-reply row or a header with three counters for agrees, comments and answers. initView
 * looks up every child view once and makes this card the click listener for the row and the three
 * header sections. setInfo picks the part to show from the runtime type of its argument and fills
 * it. onClick reads the clicked view and the stored itemData to choose which activity to start.
 * setInfo and onClick both rely on the fields that initView fills.
 */
package com.taltatia.ddoctor.message.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.image.AvatarImageView;
import com.taltatia.ddoctor.base.widget.BaseTextView;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseCardView;
import com.taltatia.ddoctor.message.MessageAgreeActivity;
import com.taltatia.ddoctor.message.MessageCmmtActivity;
import com.taltatia.ddoctor.message.MessagePostActivity;
import com.taltatia.ddoctor.message.model.LittleMessageModel;
import com.taltatia.ddoctor.message.model.QuestionMessageModel;
import com.taltatia.ddoctor.question.ReplyChatActivity;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;

public class QuestionMessageCardView extends BaseCardView implements View.OnClickListener {
    /**
     * The last QuestionMessageModel passed to setInfo. onClick reads its xid and auid when the row
     * is tapped, and passing a list to setInfo leaves it unchanged.
     */
    private QuestionMessageModel itemData;

    private View headerView;

    /**
     * The tappable sections of the header; onClick opens a separate activity for each one.
     */
    private View msgZanLayout;
    private View msgCmmtLayout;
    private View msgPostLayout;

    /**
     * The count badge, sender text and relative time for the agree section; the cmmt and post
     * groups below follow the same pattern.
     */
    private BaseTextView zanNumView;
    private BaseTextView zanContentView;
    private BaseTextView zanTimeView;

    private BaseTextView cmmtNumView;
    private BaseTextView cmmtContentView;
    private BaseTextView cmmtTimeView;

    private BaseTextView postNumView;
    private BaseTextView postContentView;
    private BaseTextView postTimeView;

    private View rootView;
    /**
     * The unread marker, shown only while is_read is 0 and hidden as soon as the row is tapped.
     */
    private View isreadView;
    private AvatarImageView userIconView;
    private BaseTextView userNameView;
    /**
     * The role badge next to the user name, hidden when role is 0.
     */
    private ImageView doctorRoleView;
    private BaseTextView replyView;
    private BaseTextView timeView;
    public QuestionMessageCardView(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        // Views are looked up once here and cached in fields, so setInfo can refill them on every
        // bind without new lookups.
        headerView = findInnerViewById(R.id.message_header);
        msgZanLayout = findInnerViewById(R.id.msg_zan_layout);
        msgCmmtLayout = findInnerViewById(R.id.msg_cmmt_layout);
        msgPostLayout = findInnerViewById(R.id.msg_post_layout);
        // One listener serves all four clickable views; onClick tells them apart by comparing
        // identity against these fields.
        msgZanLayout.setOnClickListener(this);
        msgCmmtLayout.setOnClickListener(this);
        msgPostLayout.setOnClickListener(this);

        zanNumView = (BaseTextView) findInnerViewById(R.id.zan_num);
        zanContentView = (BaseTextView) findInnerViewById(R.id.zan_content);
        zanTimeView = (BaseTextView) findInnerViewById(R.id.zan_time);

        cmmtNumView = (BaseTextView) findInnerViewById(R.id.cmmt_num);
        cmmtContentView = (BaseTextView) findInnerViewById(R.id.cmmt_content);
        cmmtTimeView = (BaseTextView) findInnerViewById(R.id.cmmt_time);

        postNumView = (BaseTextView) findInnerViewById(R.id.post_num);
        postContentView = (BaseTextView) findInnerViewById(R.id.post_content);
        postTimeView = (BaseTextView) findInnerViewById(R.id.post_time);

        rootView = findInnerViewById(R.id.cardview_root);
        rootView.setOnClickListener(this);
        isreadView = findInnerViewById(R.id.is_read);


        userIconView = (AvatarImageView) findInnerViewById(R.id.user_icon);
        userNameView = (BaseTextView) findInnerViewById(R.id.user_name);
        doctorRoleView = (ImageView) findInnerViewById(R.id.doctor_role);
        replyView = (BaseTextView) findInnerViewById(R.id.reply_content);
        timeView = (BaseTextView) findInnerViewById(R.id.time_text);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setInfo(final Object obj) {

        // The argument's type picks the layout: a QuestionMessageModel shows the message row and
        // an ArrayList shows the header. Any other value leaves the card as it was.
        if (obj instanceof QuestionMessageModel){
            // After a bind only one of the header and the row is visible, so a reused card never
            // shows both.
            headerView.setVisibility(View.GONE);
            rootView.setVisibility(View.VISIBLE);

            itemData = (QuestionMessageModel) obj;

            userIconView.setInfo(itemData.avatar, itemData.msgfromuid);
            
            userNameView.setText(itemData.name);
            replyView.setText(itemData.content);
            // Utils.TimeSinceNow turns update_time into relative text, using the card's context.
            timeView.setText(Utils.TimeSinceNow(mContext, itemData.update_time));
            // INVISIBLE rather than GONE keeps the dot's space, so the row layout stays the same
            // for read and unread messages.
            if (itemData.is_read == 0){
                isreadView.setVisibility(View.VISIBLE);
            } else {
                isreadView.setVisibility(View.INVISIBLE);
            }
            // Visibility and image are set separately. Role 0 hides the badge and any other value
            // shows it. Role 5, for example, is visible and falls to the final else, which shows
            // ic_doctor just as role 1 does.
            if (itemData.role == 0) {
                doctorRoleView.setVisibility(View.GONE);
            } else {
                doctorRoleView.setVisibility(View.VISIBLE);
            }
            if (itemData.role == 1) {
                doctorRoleView.setImageResource(R.drawable.ic_doctor);

            } else if (itemData.role == 2) {
                doctorRoleView.setImageResource(R.drawable.icon_xunlianshi);

            } else if (itemData.role == 3) {
                doctorRoleView.setImageResource(R.drawable.icon_meirongshi);

            } else if (itemData.role == 4) {
                doctorRoleView.setImageResource(R.drawable.icon_yingyangshi);

            } else {
                doctorRoleView.setImageResource(R.drawable.ic_doctor);

            }
        }else if (obj instanceof ArrayList){
            headerView.setVisibility(View.VISIBLE);
            rootView.setVisibility(View.GONE);

            // The cast is unchecked, hence the suppression on this method. The list must hold at
            // least three LittleMessageModel entries in the order agree, comment, post, or get
            // throws IndexOutOfBoundsException.
            ArrayList<LittleMessageModel> listData = (ArrayList<LittleMessageModel>) obj;
            LittleMessageModel agreeData = listData.get(0);
            LittleMessageModel cmmtData = listData.get(1);
            LittleMessageModel postData = listData.get(2);

            // A zero count hides the badge but keeps its space. A count of 7 becomes the text "7"
            // through string concatenation.
            if (agreeData.count == 0){
                zanNumView.setVisibility(View.INVISIBLE);
            }else {
                zanNumView.setText(agreeData.count + "");
                zanNumView.setVisibility(View.VISIBLE);
            }
            // The sender name and time are written only when info is present; otherwise these text
            // views keep their previous contents.
            if (agreeData.info != null){
                // A fixed suffix is appended to the sender's name; the comment and answer sections
                // each use their own suffix.
                zanContentView.setText(agreeData.info.name + "赞了你");
                zanTimeView.setText(Utils.TimeSinceNow(mContext, agreeData.info.update_time));
            }

            if (cmmtData.count == 0){
                cmmtNumView.setVisibility(View.INVISIBLE);
            }else {
                cmmtNumView.setText(cmmtData.count + "");
                cmmtNumView.setVisibility(View.VISIBLE);
            }
            if (cmmtData.info != null){
                cmmtContentView.setText(cmmtData.info.name + "评论了你");
                cmmtTimeView.setText(Utils.TimeSinceNow(mContext, cmmtData.info.update_time));
            }

            if (postData.count == 0){
                postNumView.setVisibility(View.INVISIBLE);
            }else {
                postNumView.setText(postData.count + "");
                postNumView.setVisibility(View.VISIBLE);
            }
            if (postData.info != null){
                postContentView.setText(postData.info.name + "回答了你");
                postTimeView.setText(Utils.TimeSinceNow(mContext, postData.info.update_time));
            }
        }
    }

    @Override
    public int getLayoutId() {
        // Returned to the base class as this card's layout resource.
        return R.layout.cardview_question_message;
    }

    @Override
    public void onClick(View v) {
        // One Intent is built, and each branch sets only its target class and extras; all branches
        // share the single startActivity call at the end.
        Intent intent = new Intent();
        if (v == rootView){
            // The unread dot is hidden immediately on tap, before the chat screen opens.
            isreadView.setVisibility(View.INVISIBLE);
            intent.setClass(mContext, ReplyChatActivity.class);
            // Passes the question and answer ids of the last bound model to ReplyChatActivity
            // under the keys question_id and answer_id.
            intent.putExtra("question_id", itemData.xid);
            intent.putExtra("answer_id", itemData.auid);
        }else if (v == msgZanLayout){
            // The header sections start their activities with no extras.
            intent.setClass(mContext, MessageAgreeActivity.class);
        }else if (v == msgCmmtLayout){
            intent.setClass(mContext, MessageCmmtActivity.class);
        }else if (v == msgPostLayout){
            intent.setClass(mContext, MessagePostActivity.class);
        }
        mContext.startActivity(intent);
    }
}
