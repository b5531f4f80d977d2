/*
 * Turns a list of question replies into chat-style rows for a ListView, with two row layouts
 * picked by whether a reply's auid equals its uid. getItemViewType decides the layout, and getView
 * inflates or reuses a row and its holder, then fills it based on the reply's content type (text,
 * picture, evaluation, or wiki card). Wiki cards for diseases and hospitals start detail screens
 * on click, and pictures open PhotoActivity. The first avatar seen on a right-side row is cached
 * and exposed through getAnaswerAvata.
 */
package com.taltatia.ddoctor.question.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.member.HospitalDetailActivity;
import com.taltatia.ddoctor.model.QuestionReplyDetail;
import com.taltatia.ddoctor.model.QuestionReplyDetail.Reply;
import com.taltatia.ddoctor.model.ReplyType;
import com.taltatia.ddoctor.model.WikiType;
import com.taltatia.ddoctor.question.PhotoActivity;
import com.taltatia.ddoctor.search.SearchNormalSickResultDetailsActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

public class QuestionReplyDetailAdapter extends BaseAdapter {

    /**
     * View-type ids must stay in the range 0 to TYPE_COUNT - 1, because the ListView uses them as
     * indexes into its pools of recycled views.
     */
    private static final int TYPE_LEFT = 0;
    private static final int TYPE_RIGHT = 1;
    private static final int TYPE_COUNT = 2;
    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<Reply> mQuestionDetailItems;
    /**
     * Avatar of the first right-side reply that getView binds. It stays null until such a row is
     * drawn.
     */
    private String mAnswerAvata;

    public QuestionReplyDetailAdapter(Context context, ArrayList<Reply> questionListItems) {
        mContext = context;
        mQuestionDetailItems = questionListItems;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        // A null or empty list gives 0, so the ListView never asks for a position and
        // getItemViewType is never called on an empty list.
        return ((mQuestionDetailItems != null) && !mQuestionDetailItems.isEmpty()) ?
                mQuestionDetailItems.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return ((mQuestionDetailItems != null) && !mQuestionDetailItems.isEmpty()) ?
                mQuestionDetailItems.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Returning 2 keeps separate recycle pools for left and right rows. A left row is then
        // never passed back as convertView for a right row, so the holder cast in getView always
        // matches the layout.
        return TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        Reply reply = mQuestionDetailItems.get(position);
        // Rows where auid equals uid use the right layout, and all others use the left. For
        // example, auid 7 and uid 7 gives TYPE_RIGHT, while auid 7 and uid 9 gives TYPE_LEFT.
        return reply.auid == reply.uid ? TYPE_RIGHT : TYPE_LEFT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The view type is computed once and drives inflation, holder lookup and binding. This
        // keeps all three in step for the same position.
        int type = getItemViewType(position);
        RightViewHolder righthHolder = null;
        LeftViewHolder leftViewHolder = null;

        // New rows are inflated with attachToRoot false, since the ListView attaches them itself.
        // The views are looked up once and stored in the tag, so later binds skip findViewById.
        if (convertView == null) {
            if (type == TYPE_LEFT) {
                convertView = mInflater.inflate(R.layout.question_reply_detail_item_left, parent, false);

                leftViewHolder = new LeftViewHolder();
                leftViewHolder.userIcon = (NetworkImageView) convertView.findViewById(R.id
                        .question_icon);
                leftViewHolder.questionIcon = (NetworkImageView) convertView.findViewById(R.id
                        .question_img);
                leftViewHolder.questionTitle = (TextView) convertView.findViewById(R.id
                        .question_title);
                leftViewHolder.mReplyTime = (TextView) convertView.findViewById(R.id
                        .question_time);
                convertView.setTag(leftViewHolder);
            } else if (type == TYPE_RIGHT) {
                convertView = mInflater.inflate(R.layout.quesiton_reply_detail_item_right,
                        parent, false);
                righthHolder = new RightViewHolder();
                righthHolder.userIcon = (NetworkImageView) convertView.findViewById(R.id
                        .user_icon);
                righthHolder.contentContainer = convertView.findViewById(R.id.content_container);
                righthHolder.contentTitle = (TextView) convertView.findViewById(R.id.content_title);
                righthHolder.answerPic = (NetworkImageView) convertView.findViewById(R.id
                        .answer_pic);
                righthHolder.reply_time = (TextView) convertView.findViewById(R.id.reply_time);
                righthHolder.container = convertView.findViewById(R.id.pic_content_container);
                righthHolder.hospitalIocn = (NetworkImageView) convertView.findViewById(R.id
                        .hospital_icon);
                righthHolder.rate = (RatingBar) convertView.findViewById(R.id.hospital_seek);
                righthHolder.hospitalName = (TextView) convertView.findViewById(R.id
                        .hospital_name);
                righthHolder.desc = (TextView) convertView.findViewById(R.id
                        .hospital_description);
                righthHolder.distance = (TextView) convertView.findViewById(R.id
                        .distance);
                convertView.setTag(righthHolder);
            }
        } else {
            // A recycled row already holds the holder type that matches its layout, because
            // recycling is split by view type.
            if (type == TYPE_LEFT) {
                leftViewHolder = (LeftViewHolder) convertView.getTag();
            } else if (type == TYPE_RIGHT) {
                righthHolder = (RightViewHolder) convertView.getTag();
            }
        }

        Reply reply = mQuestionDetailItems.get(position);

        if (type == TYPE_LEFT) {
            // Default and error images both fall back to ic_avatar, so a row never shows a
            // previous row's avatar while the new one loads.
            leftViewHolder.userIcon.setImageUrl(Utils.getThumbImageUrl(reply.avatar),
                    NetworkRequest.getImageLoader());
            leftViewHolder.userIcon.setErrorImageResId(R.drawable.ic_avatar);
            leftViewHolder.userIcon.setDefaultImageResId(R.drawable.ic_avatar);

            leftViewHolder.mReplyTime.setText(Utils.timeSinceNow(mContext,
                    reply.create_time));
            // Content types are compared against ReplyType ordinals. Reordering the enum constants
            // would change which integer maps to which branch.
            if (reply.content.type == ReplyType.TEXT.ordinal()) {
                leftViewHolder.questionTitle.setVisibility(View.VISIBLE);
                leftViewHolder.questionTitle.setText(reply.content.content);
                leftViewHolder.questionIcon.setVisibility(View.GONE);

            } else if (reply.content.type == ReplyType.PIC.ordinal()) {
                // For picture replies, content holds the image URL. The thumbnail is shown in the
                // list, and the full URL is passed on click.
                String imageUrl = reply.content.content;

                if (!TextUtils.isEmpty(imageUrl)) {
                    leftViewHolder.questionIcon.setImageUrl(Utils.getThumbImageUrl(imageUrl),
                            NetworkRequest.getImageLoader());
                    leftViewHolder.questionIcon.setVisibility(View.VISIBLE);
                    // PhotoActivity.createIntent takes a list, so the single URL is wrapped in a
                    // one-element list. It is captured as a final local so the listener keeps this
                    // row's URL.
                    final ArrayList<String> list = new ArrayList<>();
                    list.add(reply.content.content);
                    leftViewHolder.questionIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mContext.startActivity(PhotoActivity.createIntent(mContext,
                                    list));
                        }
                    });
                }
                leftViewHolder.questionTitle.setVisibility(View.GONE);
            } else if (reply.content.type == ReplyType.EVALUATE.ordinal()) {
                leftViewHolder.questionIcon.setVisibility(View.GONE);
                leftViewHolder.questionTitle.setVisibility(View.VISIBLE);
                leftViewHolder.questionTitle.setText(reply.content.content);
            }
        } else if (type == TYPE_RIGHT) {
            // Only the first right-side reply with a non-empty avatar fills the cache. Later rows
            // do not overwrite it.
            if (TextUtils.isEmpty(mAnswerAvata)) {
                mAnswerAvata = reply.avatar;
            }

            righthHolder.userIcon.setImageUrl(Utils.getThumbImageUrl(reply.avatar),
                    NetworkRequest.getImageLoader());
            righthHolder.userIcon.setErrorImageResId(R.drawable.ic_avatar);
            righthHolder.userIcon.setDefaultImageResId(R.drawable.ic_avatar);

            int type1 = reply.content.type;
            righthHolder.reply_time.setText(Utils.timeSinceNow(mContext,
                    reply.create_time));

            // Wiki replies carry their card data in content.ext. ext.type chooses between a
            // disease link, a hospital card, hiding the card, or plain text.
            if (type1 == ReplyType.WIKI.ordinal()) {
                //非普遍疾病和专业诊疗不显示卡片
                QuestionReplyDetail.ExtInfo ext = reply.content.ext;
                int wikiType = ext.type;
                if (wikiType == WikiType.DISEASE.ordinal()) {
                    righthHolder.answerPic.setVisibility(View.GONE);
                    righthHolder.contentContainer.setVisibility(View.VISIBLE);
                    // The span runs from 0 to the full length of ext.info, so the whole disease
                    // name is underlined. For example, "flu" gets a span over 0 to 3.
                    SpannableString content = new SpannableString(ext.info);
                    content.setSpan(new UnderlineSpan(), 0, ext.info.length(), Spannable
                            .SPAN_INCLUSIVE_EXCLUSIVE);
                    righthHolder.contentTitle.setText(content);
                    righthHolder.contentTitle.setVisibility(View.VISIBLE);
                    righthHolder.container.setVisibility(View.GONE);
                    // wid and info are copied into final locals, so each click handler sends the
                    // values of the row it was bound for.
                    final int wid = ext.wid;
                    final String title = ext.info;
                    righthHolder.contentTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext,
                                    SearchNormalSickResultDetailsActivity.class);
                            // The detail screen receives the extras "sickwid" and "sicktitile".
                            // These keys must match the names that
                            // SearchNormalSickResultDetailsActivity reads.
                            intent.putExtra("sickwid", wid);
                            intent.putExtra("sicktitile", title);
                            mContext.startActivity(intent);
                        }
                    });

                } else if (wikiType == WikiType.HOSPITAL.ordinal()) {
                    righthHolder.contentContainer.setVisibility(View.GONE);
                    righthHolder.container.setVisibility(View.VISIBLE);
                    // The placeholders are set before setImageUrl, so they show while the hospital
                    // thumbnail loads or when it fails.
                    righthHolder.hospitalIocn.setDefaultImageResId(R.drawable.ic_placeholder);
                    righthHolder.hospitalIocn.setErrorImageResId(R.drawable.ic_placeholder);
                    righthHolder.hospitalIocn.setImageUrl(Utils.getThumbImageUrl(ext.pic),
                            NetworkRequest.getImageLoader());
                    righthHolder.hospitalName.setText(ext.name);
                    righthHolder.distance.setText(ext.location);
                    // ext.rate is an int and is widened to the float that setRating expects. For
                    // example, 4 becomes 4.0 stars.
                    righthHolder.rate.setRating(ext.rate);
                    // For hospital cards, ext.wid is sent as the "hid" extra to
                    // HospitalDetailActivity.
                    final int hid = ext.wid;
                    righthHolder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(mContext, HospitalDetailActivity.class);
                            intent.putExtra("hid", hid);
                            mContext.startActivity(intent);
                        }
                    });
                } else if (wikiType == WikiType.OPERATION.ordinal()) {
                    //不显示
                    righthHolder.contentContainer.setVisibility(View.GONE);
                    // Operation wiki replies hide both the text container and the card container.
                    // The row then shows only the avatar and the time.
                    righthHolder.container.setVisibility(View.GONE);
                } else {
                    // The click listener is cleared because a recycled row may still hold a
                    // disease-link listener from an earlier bind. Other wiki types fall back to
                    // showing content.content as plain text.
                    righthHolder.contentTitle.setOnClickListener(null);
                    righthHolder.contentContainer.setVisibility(View.VISIBLE);
                    righthHolder.container.setVisibility(View.GONE);
                    righthHolder.contentTitle.setVisibility(View.VISIBLE);
                    righthHolder.contentTitle.setText(reply.content.content);
                }
            } else if (type1 == ReplyType.TEXT.ordinal()) {
                // Text replies clear the listener and hide the picture and the card. This way a
                // recycled row shows only its text.
                righthHolder.contentTitle.setOnClickListener(null);
                righthHolder.answerPic.setVisibility(View.GONE);
                righthHolder.contentContainer.setVisibility(View.VISIBLE);
                righthHolder.container.setVisibility(View.GONE);
                righthHolder.contentTitle.setVisibility(View.VISIBLE);
                righthHolder.contentTitle.setText(reply.content.content);
            } else if (type1 == ReplyType.PIC.ordinal()) {
                // Picture replies reuse contentContainer but hide the title, and show answerPic
                // inside it instead.
                righthHolder.contentContainer.setVisibility(View.VISIBLE);
                righthHolder.container.setVisibility(View.GONE);
                righthHolder.contentTitle.setVisibility(View.GONE);
                righthHolder.answerPic.setVisibility(View.VISIBLE);
                righthHolder.answerPic.setImageUrl(Utils.getThumbImageUrl(reply.content
                        .content), NetworkRequest.getImageLoader());
                // The full image URL goes into a one-element list for PhotoActivity, while the
                // list row shows only the thumbnail.
                final ArrayList<String> list = new ArrayList<>();
                list.add(reply.content.content);
                righthHolder.answerPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mContext.startActivity(PhotoActivity.createIntent(mContext,
                                list));
                    }
                });
            } else if (type1 == ReplyType.EVALUATE.ordinal()) {
                // Evaluation replies are shown like text replies, with the listener cleared and
                // the picture and card hidden.
                righthHolder.contentTitle.setOnClickListener(null);
                righthHolder.contentContainer.setVisibility(View.VISIBLE);
                righthHolder.container.setVisibility(View.GONE);
                righthHolder.answerPic.setVisibility(View.GONE);
                righthHolder.contentTitle.setVisibility(View.VISIBLE);
                righthHolder.contentTitle.setText(reply.content.content);
            }
        }

        return convertView;
    }

    /**
     * Returns the avatar cached by getView from the first right-side row it bound. It returns null
     * until one has been drawn.
     */
    public String getAnaswerAvata() {
        return mAnswerAvata;
    }

    /**
     * Views of the left row layout, created once per inflated row and stored in its tag.
     */
    private static class LeftViewHolder {
        public NetworkImageView userIcon;
        public NetworkImageView questionIcon;
        public TextView questionTitle;
        public TextView mReplyTime;
    }

    /**
     * Views of the right row layout, covering text, picture and hospital-card content. getView
     * toggles their visibility for each reply type.
     */
    private static class RightViewHolder {
        public NetworkImageView userIcon;
        public View contentContainer;
        public TextView contentTitle;
        public NetworkImageView answerPic;
        public TextView reply_time;
        /**
         * Hospital card container. It is visible only for hospital wiki replies and is the click
         * target that opens the hospital detail screen.
         */
        public View container;
        public NetworkImageView hospitalIocn;
        public RatingBar rate;
        public TextView hospitalName;
        public TextView desc;
        public TextView distance;

    }

    /**
     * Declares the same field names that getView reads from QuestionReplyDetail.ExtInfo: type,
     * wid, info, pic, name, location and rate.
     */
    private class ExtInfo {
        public int type;
        public int wid;
        public String info;
        public String pic;
        public String name;
        public String location;
        public int rate;
        public String tmp;
    }
}
