/*
 * Backs a list of posts with a reusable row that shows the circle name, relative time, title, view
 * count, author and an optional image group. Callers feed pages through addData, passing true to
 * replace the list on refresh or false to append, and can drop one post by its pid. Every change
 * calls notifyDataSetChanged so the attached list redraws. getView reuses recycled rows through a
 * ViewHolder kept in each row's tag.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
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

import java.util.ArrayList;
import java.util.List;

public class PostListAdapter extends BaseAdapter {

	private List<PostItem> mDataList = new ArrayList<PostItem>(); 
	private LayoutInflater mInflater;
	private Context mContext;
	ImageLoader mImageLoader;

	public PostListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mImageLoader = NetworkRequest.getImageLoader();
	}

	public void addData(List<PostItem> list, boolean isRefresh) {
		if (isRefresh) {
			mDataList.clear();
		}
		mDataList.addAll(list);
		notifyDataSetChanged();
	}

	public void clear() {
		mDataList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Removes only the first post whose pid matches, and the loop breaks right after the removal
	 * so it does not keep iterating over a list it just changed. The list is redrawn even when no
	 * post matched.
	 */
	public void removePostById(long id) {
		for (PostItem item : mDataList) {
			if (item.pid == id) {
				mDataList.remove(item);
				break;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public PostItem getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so a new one is inflated and its
		// child views are cached in a holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.post_item_layout, parent, false);
			holder = new ViewHolder();
			holder.circleText = (TextView) convertView.findViewById(R.id.circle_name);
			holder.timeText = (TextView) convertView.findViewById(R.id.post_time);
			holder.titleText = (TextView) convertView.findViewById(R.id.post_title);
			holder.imageGroup = (ImageGroupLayout) convertView.findViewById(R.id.image_group);
			holder.viewsText = (TextView) convertView.findViewById(R.id.post_views);
			holder.nameText = (TextView) convertView.findViewById(R.id.name_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PostItem item = getItem(position);
		holder.circleText.setText(item.circleName);
		holder.timeText.setText(Utils.timeSinceNow(mContext, item.updateTime));
		holder.titleText.setText(item.title);
		holder.viewsText.setText(String.valueOf(item.see_num));
		holder.nameText.setText(mContext.getResources().getString(R.string.post_by_str, item.name));
		List<String> list = item.pics;
		// A recycled row may still show another post's pictures, so the group is hidden explicitly
		// when this post has none.
		if (list != null && list.size() > 0) {
			holder.imageGroup.setImageList(list);
			holder.imageGroup.setVisibility(View.VISIBLE);
		} else {
			holder.imageGroup.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static final class ViewHolder {
		public TextView circleText;
		public TextView timeText;
		public TextView titleText;
		public ImageGroupLayout imageGroup;
		public TextView viewsText;
		public TextView nameText;
	}

}
