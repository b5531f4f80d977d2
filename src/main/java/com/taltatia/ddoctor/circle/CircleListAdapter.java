/*
 * Backs a list of circles. Each row shows a thumbnail loaded over the network, the name, the
 * introduction and a formatted member count. addData appends items, or replaces the whole list
 * when refresh is set, and every change calls notifyDataSetChanged. Rows are reused through a
 * ViewHolder kept as the row's tag, so the child views are looked up once for each inflated row.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Circle;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Circles in a list: avatar, name, introduction and member count.
 */
public class CircleListAdapter extends BaseAdapter {

    private final List<Circle> mCircleList = new ArrayList<Circle>();
    private final Context mContext;
    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;

    public CircleListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mImageLoader = NetworkRequest.getImageLoader();
    }

    /**
     * Pass refresh as true to replace the contents, for example with a first page, and false to
     * append later pages. An empty list with refresh set empties the adapter.
     */
    public void addData(List<Circle> circleList, boolean refresh) {
        if (refresh) {
            mCircleList.clear();
        }
        mCircleList.addAll(circleList);
        notifyDataSetChanged();
    }

    public void clearData() {
        mCircleList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCircleList.size();
    }

    @Override
    public Circle getItem(int position) {
        return mCircleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so after a refresh the same id can name a different circle.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.circle_list_item, parent, false);
            holder = new ViewHolder();
            holder.imageView = (NetworkImageView) convertView.findViewById(R.id.image_view);
            holder.nameLabel = (TextView) convertView.findViewById(R.id.label_name);
            holder.introLabel = (TextView) convertView.findViewById(R.id.label_content);
            holder.numLabel = (TextView) convertView.findViewById(R.id.label_member_num);
            convertView.setTag(holder);
        } else {
            // A reused row carries the holder set when it was inflated, so no findViewById runs
            // here.
            holder = (ViewHolder) convertView.getTag();
        }
        Circle circle = getItem(position);
        // The placeholder is set on every bind, so a reused row shows it while the new thumbnail
        // loads instead of the previous circle's image.
        holder.imageView.setDefaultImageResId(R.drawable.ic_placeholder);
        holder.imageView.setImageUrl(Utils.getThumbImageUrl(circle.avatar), mImageLoader);
        holder.nameLabel.setText(circle.name);
        holder.introLabel.setText(circle.introduction);
        // memberNum is formatted into the circle_member_count string resource.
        holder.numLabel.setText(mContext.getString(R.string.circle_member_count, circle.memberNum));
        return convertView;
    }

    private static final class ViewHolder {
        NetworkImageView imageView;
        TextView nameLabel;
        TextView introLabel;
        TextView numLabel;
    }
}
