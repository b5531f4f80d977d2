/*
 * Backs a list view with topic replies. addData appends a batch and clear empties the list, and
 * each refreshes the view. getView inflates a new row or reuses an old one, caching its subviews
 * in a ViewHolder tag. It then fills in the avatar, name, location, dog type, content and relative
 * time from the reply at that position.
 */
package com.taltatia.ddoctor.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TopicReplyAdapter extends BaseAdapter {

    private final ImageLoader mImageLoader;
    /**
     * The list only grows through addData and only empties through clear, and positions index
     * directly into it.
     */
    private final ArrayList<TopicReply> mReplyList;
    private LayoutInflater mInflater;
    private Context mContext;

    public TopicReplyAdapter(Context context) {
        mReplyList = new ArrayList<TopicReply>();
        mImageLoader = NetworkRequest.getImageLoader();
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void addData(List<TopicReply> list) {
        mReplyList.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        mReplyList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mReplyList.size();
    }

    @Override
    public TopicReply getItem(int position) {
        return mReplyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id refers to a different reply after addData or
        // clear changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.topic_reply_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = (CircleImageView) convertView.findViewById(R.id.user_icon);
            holder.nameText = (TextView) convertView.findViewById(R.id.user_name);
            holder.addressText = (TextView) convertView.findViewById(R.id.address_label);
            holder.dogText = (TextView) convertView.findViewById(R.id.dog_type);
            holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
            holder.timeText = (TextView) convertView.findViewById(R.id.update_time);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries the holder that was set when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        TopicReply reply = getItem(position);
        String url = Utils.getThumbImageUrl(reply.avatar);
        // The same gray drawable serves as both the loading image and the error image, so a failed
        // avatar looks the same as one still loading.
        mImageLoader.get(url, ImageLoader.getImageListener(holder.imageView,
                R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
        holder.nameText.setText(reply.name);

        String address = reply.position;
        if (!TextUtils.isEmpty(address)) {
            holder.addressText.setText(address);
        } else {
            holder.addressText.setText(R.string.address_empty);
        }

        // A family of 9999, or any value of zero or less, shows the not-added text; every other
        // value is looked up as a dog type name.
        if (reply.family == 9999 || reply.family <= 0) {
            holder.dogText.setText(R.string.dog_not_added);
        } else {
            String dogType = Config.getDogTypeName(reply.family);
            if (!TextUtils.isEmpty(dogType)) {
                holder.dogText.setText(dogType);
            }
        }

        if (!TextUtils.isEmpty(reply.content)) {
            holder.contentText.setText(reply.content);
        }

        // The row shows createTime rather than updateTime, as a time relative to now.
        holder.timeText.setText(Utils.timeSinceNow(mContext, reply.createTime));

        return convertView;
    }

    /**
     * The class is static, so it holds no reference to the adapter; one is created for each
     * inflated row.
     */
    private static final class ViewHolder {
        public CircleImageView imageView;
        public TextView nameText;
        public TextView addressText;
        public TextView dogText;
        public TextView contentText;
        public TextView timeText;
    }
}
