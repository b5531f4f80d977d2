/*
 * Backs a compact post list that uses two row layouts: one with a thumbnail for posts that carry
 * pictures, and a text-only one for the rest. getViewTypeCount and getItemViewType tell the list
 * there are two kinds of rows, so a recycled row handed to getView comes from the same layout as
 * the position being drawn. Data arrives through addData, which replaces the list on refresh and
 * appends otherwise. Each change notifies the list so it redraws.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.PostItem;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class PostListSimpleAdapter extends BaseAdapter {

    /**
     * The list uses these values to index its recycling pools, so they must stay between 0 and
     * MAX_TYPE_COUNT minus one.
     */
    private static final int TYPE_TEXT = 0;
    private static final int TYPE_IMAGE = 1;
    private static final int MAX_TYPE_COUNT = 2;

    private ArrayList<PostItem> mPostList = new ArrayList<PostItem>();
    private LayoutInflater mInflater;
    private Context mContext;
    private ImageLoader mImageLoader;

    public PostListSimpleAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = NetworkRequest.getImageLoader();
    }

    public void addData(List<PostItem> list, boolean isRefresh) {
        if (isRefresh) {
            mPostList.clear();
        }
        mPostList.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        mPostList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return MAX_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        PostItem item = getItem(position);
        List<String> list = item.pics;
        if (list != null && list.size() > 0) {
            return TYPE_IMAGE;
        }
        return TYPE_TEXT;
    }

    @Override
    public int getCount() {
        return mPostList.size();
    }

    @Override
    public PostItem getItem(int position) {
        return mPostList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // The layout is chosen only when a row is first inflated, and recycled rows keep
            // theirs, which is why the reported view type must match the layout.
            if (getItemViewType(position) == TYPE_IMAGE) {
                convertView = mInflater.inflate(R.layout.post_item_simple_layout, parent, false);
            } else {
                convertView = mInflater.inflate(R.layout.post_item_simple_text_layout, parent, false);
            }
            holder = new ViewHolder();
            holder.postTitle = (TextView) convertView.findViewById(R.id.post_title);
            holder.postViews = (TextView) convertView.findViewById(R.id.post_see_number);
            holder.nameText = (TextView) convertView.findViewById(R.id.post_by);
            holder.imageView = (NetworkImageView) convertView.findViewById(R.id.post_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PostItem item = getItem(position);
        holder.postTitle.setText(item.title);
        String name = item.name;
        // Names longer than six characters are cut, so "abcdefgh" becomes "abcdef...". Empty or
        // null names pass through unchanged.
        if (!TextUtils.isEmpty(name) && name.length() > 6) {
            name = name.substring(0, 6) + "...";
        }
        holder.nameText.setText(mContext.getResources().getString(R.string.post_by_str, name));
        holder.postViews.setText(String.valueOf(item.see_num));
        // Only the first picture is shown, and it is loaded as a thumbnail through the shared
        // image loader.
        if (getItemViewType(position) == TYPE_IMAGE) {
            String url = Utils.getThumbImageUrl(item.pics.get(0));
            holder.imageView.setImageUrl(url, mImageLoader);
        }
        return convertView;
    }

    private static final class ViewHolder {
        public TextView postTitle;
        public TextView postViews;
        public TextView nameText;
        public NetworkImageView imageView;
    }

}
