/*
 * Adapts a list of topics to grid cells built in code, each a 60 dp square network image above a
 * centered name. setData copies the given list and clear empties it, and both then trigger a
 * redraw. getView reuses cells through a holder stored as the view tag and loads each topic's
 * thumbnail through the shared image loader.
 */
package com.taltatia.ddoctor.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.taltatia.ddoctor.model.FindFragmentModel;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现页的专题格子：图片在上、名称在下；没有名称的项是加载前的空格子
 */
public class LineGridViewAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * The adapter holds its own copy, so later changes to the list passed to setData do not reach
     * the grid until setData is called again.
     */
    private final List<FindFragmentModel.TopicData> mList = new ArrayList<FindFragmentModel.TopicData>();

    public LineGridViewAdapter(Context context) {
        mContext = context;
    }

    public void setData(List<FindFragmentModel.TopicData> list) {
        mList.clear();
        // A null list acts like clear.
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public FindFragmentModel.TopicData getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, so they change whenever the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new cell is built only when no recycled view is passed in, and a recycled cell carries
        // its holder as the tag.
        if (convertView == null) {
            LinearLayout layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            int padding = Utils.dp2px(mContext, 10);
            layout.setPadding(padding, padding, padding, padding);
            holder = new ViewHolder();
            holder.imageView = new NetworkImageView(mContext);
            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int size = Utils.dp2px(mContext, 60);
            layout.addView(holder.imageView, new LinearLayout.LayoutParams(size, size));
            holder.nameText = new TextView(mContext);
            holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            holder.nameText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Utils.dp2px(mContext, 6);
            layout.addView(holder.nameText, lp);
            layout.setTag(holder);
            convertView = layout;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FindFragmentModel.TopicData topic = getItem(position);
        // A null name shows as empty text, so a recycled cell does not keep the previous topic's
        // name.
        holder.nameText.setText(topic.name == null ? "" : topic.name);
        // An empty pic passes a null url, so a recycled cell does not keep an earlier topic's
        // picture.
        if (TextUtils.isEmpty(topic.pic)) {
            holder.imageView.setImageUrl(null, NetworkRequest.getImageLoader());
        } else {
            // A non-empty pic is loaded through Utils.getThumbImageUrl rather than as given.
            holder.imageView.setImageUrl(Utils.getThumbImageUrl(topic.pic), NetworkRequest.getImageLoader());
        }
        return convertView;
    }

    private static class ViewHolder {
        NetworkImageView imageView;
        TextView nameText;
    }
}
