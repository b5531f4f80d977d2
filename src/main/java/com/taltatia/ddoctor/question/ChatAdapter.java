/*
 * ListView adapter for a question's chat. Each reply goes on the right when its uid equals the
 * configured right-hand user and on the left otherwise, and the two layouts are recycled
 * separately. getView resets the shared text and image views, then shows a picture thumbnail, a
 * wiki card, an evaluation of five stars with an optional note, or plain text. Avatars fall back
 * from the reply's own URL to the doctor's or the asker's, and clicking a picture or some wiki
 * cards opens the matching screen.
 */
package com.taltatia.ddoctor.question;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.taltatia.ddoctor.ImageActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.member.HospitalDetailActivity;
import com.taltatia.ddoctor.model.Question;
import com.taltatia.ddoctor.model.ReplyType;
import com.taltatia.ddoctor.model.WikiType;
import com.taltatia.ddoctor.search.SearchNormalSickResultDetailsActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The replies of a question's chat between the asker and a doctor: the right user's replies on the right.
 * A reply is text, a picture, a wiki card (disease or hospital) or an evaluation.
 */
public class ChatAdapter extends BaseAdapter {
    private static final int ITEM_TYPE_OTHERS = 0;
    private static final int ITEM_TYPE_MINE = 1;

    /**
     * Set directly by the owner and read only by avatarOf, to supply the asker's avatar.
     */
    public Question mQuestion;

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;
    /**
     * Only ever appended to; nothing here removes or reorders replies.
     */
    private final List<Reply> mReplies = new ArrayList<Reply>();
    /**
     * Used solely as an avatar source for replies from the doctor's uid.
     */
    private Reply mDoctorInfo;
    /**
     * Starts at 0 until setRightUserId runs, so before that only replies with uid 0 go on the
     * right.
     */
    private long mRightUserId;

    public ChatAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mImageLoader = NetworkRequest.getImageLoader();
    }

    public void setmDoctorInfo(Reply doctorInfo) {
        mDoctorInfo = doctorInfo;
        notifyDataSetChanged();
    }

    public void setRightUserId(long uid) {
        // Refreshes at once because the side of every row depends on this id.
        mRightUserId = uid;
        notifyDataSetChanged();
    }

    public void addData(Reply reply) {
        mReplies.add(reply);
        notifyDataSetChanged();
    }

    public void addData(List<Reply> replies) {
        mReplies.addAll(replies);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mReplies.size();
    }

    @Override
    public Reply getItem(int position) {
        return mReplies.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which holds because replies are only appended.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two types let ListView recycle a right-hand row only into another right-hand row, so the
        // inflated layout matches the side.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).uid == mRightUserId ? ITEM_TYPE_MINE : ITEM_TYPE_OTHERS;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ReplyViewHolder holder;
        if (convertView == null) {
            // The layout is picked only on first inflation; a recycled view already has the right
            // one because of its view type.
            convertView = mInflater.inflate(getItemViewType(position) == ITEM_TYPE_MINE
                    ? R.layout.chat_item_mine : R.layout.chat_item_other, parent, false);
            holder = new ReplyViewHolder();
            holder.timeText = (TextView) convertView.findViewById(R.id.time_label);
            holder.avatarView = (CircleImageView) convertView.findViewById(R.id.image_view);
            holder.imageView = (NetworkImageView) convertView.findViewById(R.id.chat_image);
            holder.textView = (TextView) convertView.findViewById(R.id.chat_text);
            convertView.setTag(holder);
        } else {
            holder = (ReplyViewHolder) convertView.getTag();
        }

        final Reply reply = getItem(position);
        mImageLoader.get(Utils.getThumbImageUrl(avatarOf(reply)), ImageLoader.getImageListener(holder.avatarView,
                R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
        // A time of 0 or less shows nothing instead of a relative time.
        holder.timeText.setText(reply.time > 0 ? Utils.timeSinceNow(mContext, reply.time) : "");

        ReplyContent content = reply.content;
        // A reply with no content is treated as text and shows an empty string.
        int type = content != null ? content.type : ReplyType.TEXT.ordinal();
        // Recycled rows keep the previous row's visibility and text click listener, so both are
        // reset before binding.
        holder.imageView.setVisibility(View.GONE);
        holder.textView.setVisibility(View.VISIBLE);
        holder.textView.setOnClickListener(null);
        if (type == ReplyType.PIC.ordinal()) {
            // The row shows the thumbnail, while a click hands ImageActivity the full-size URL as
            // a one-item gallery.
            final String url = Utils.getImageUrl(content.content);
            holder.textView.setVisibility(View.GONE);
            holder.imageView.setVisibility(View.VISIBLE);
            holder.imageView.setImageUrl(Utils.getThumbImageUrl(content.content), mImageLoader);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> images = new ArrayList<String>();
                    images.add(url);
                    Intent intent = new Intent(mContext, ImageActivity.class);
                    intent.putExtra("imgsrc", url);
                    intent.putStringArrayListExtra("images", images);
                    mContext.startActivity(intent);
                }
            });
        } else if (type == ReplyType.WIKI.ordinal() && content.ext != null) {
            // A wiki reply without ext fails the check above and falls through to the plain-text
            // branch.
            bindWiki(holder.textView, content.ext);
        } else if (type == ReplyType.EVALUATE.ordinal()) {
            // The rating comes from ext when present, else from the reply itself; rate 3 gives
            // ★★★☆☆, values over 5 give five full stars and 0 or less gives none.
            int rate = content.ext != null ? content.ext.rate : reply.rate;
            StringBuilder text = new StringBuilder("评价：");
            for (int i = 0; i < 5; i++) {
                text.append(i < rate ? '★' : '☆');
            }
            if (!TextUtils.isEmpty(content.content)) {
                text.append('\n').append(content.content);
            }
            holder.textView.setText(text);
        } else {
            holder.textView.setText(content != null ? content.content : "");
        }
        return convertView;
    }

    private void bindWiki(TextView textView, final ReplyExtInfo ext) {
        // Hospitals show the name, two spaces and the location when there is one, and open the
        // hospital page with the id narrowed to int.
        if (ext.type == WikiType.HOSPITAL.ordinal()) {
            textView.setText(TextUtils.isEmpty(ext.location) ? ext.name : ext.name + "  " + ext.location);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, HospitalDetailActivity.class);
                    intent.putExtra("hid", (int) ext.wid);
                    intent.putExtra("name", ext.name);
                    mContext.startActivity(intent);
                }
            });
        } else {
            // Any other wiki type shows its info text; only diseases also get a click handler, and
            // the rest stay inert because getView cleared the listener.
            textView.setText(ext.info);
            if (ext.type == WikiType.DISEASE.ordinal()) {
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, SearchNormalSickResultDetailsActivity.class);
                        intent.putExtra("sickwid", (int) ext.wid);
                        intent.putExtra("sicktitile", ext.info);
                        mContext.startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Picks the first available source: the reply's own avatar, then the doctor's if the uid
     * matches, then the asker's if the uid matches, else an empty string.
     */
    private String avatarOf(Reply reply) {
        if (!TextUtils.isEmpty(reply.avatar)) {
            return reply.avatar;
        }
        if (mDoctorInfo != null && reply.uid == mDoctorInfo.uid) {
            return mDoctorInfo.avatar;
        }
        if (mQuestion != null && reply.uid == mQuestion.uid) {
            return mQuestion.avatar;
        }
        return "";
    }
}
