/*
 * Renders a list of circle replies, each row showing HTML content, author name, relative time,
 * floor number and an optional picture. When a reply answers another reply, getView prefixes the
 * content with that reply's floor, looked up among the replies currently loaded. The name and the
 * picture each share one click listener across all rows. Each row stores the user id or full-size
 * image URL in the view's tag, and the listener reads it back to open the user page or the image
 * viewer. Content changes come through addData and delete, and both notify the list.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.CircleReply;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ReplyListAdapter extends BaseAdapter {

	private List<CircleReply> mPostList = new ArrayList<CircleReply>();
	private LayoutInflater mInflater;
	private Context mContext;
	private ImageLoader mImageLoader;

	public ReplyListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mImageLoader = NetworkRequest.getImageLoader();
	}

	public void delete(CircleReply reply) {
		// Null is ignored. Otherwise the reply is removed by equals, and the list redraws even if
		// the reply was not present.
		if (reply != null) {
			mPostList.remove(reply);
			notifyDataSetChanged();
		}
	}
	
	public void addData(List<CircleReply> list, boolean isRefresh) {
		if (isRefresh) {
			mPostList.clear();
		}
		mPostList.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPostList.size();
	}

	@Override
	public CircleReply getItem(int position) {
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
			convertView = mInflater.inflate(R.layout.reply_item, parent, false);
			holder = new ViewHolder();
			holder.contentLabel = (TextView) convertView.findViewById(R.id.label_content);
			holder.nameLabel = (TextView) convertView.findViewById(R.id.label_name);
			holder.timeLabel = (TextView) convertView.findViewById(R.id.label_time);
			holder.floorLabel = (TextView) convertView.findViewById(R.id.label_floor);
			holder.imageView = (NetworkImageView) convertView.findViewById(R.id.image_view);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		CircleReply item = getItem(position);
		long rid = item.replyRid;
		String content = item.content;
		// A positive replyRid marks a reply to another reply, and that reply's floor goes into the
		// reply_floor string ahead of the content.
		if (rid > 0) {
			int floor = getFloor(rid);
			content = mContext.getString(R.string.reply_floor, floor, content);
		}
		holder.contentLabel.setText(Html.fromHtml(content));
		String name = item.name;
		if (TextUtils.isEmpty(name)) {
			name = mContext.getString(R.string.user_unknown);
		}
		// Long names are cut to ten characters, so "abcdefghijkl" becomes "abcdefghij...".
		if (name.length() > 10) {
			name = name.substring(0, 10) + "...";
		}
		holder.nameLabel.setText(name);
		// mNameClickListener reads this tag back and casts it to Long.
		holder.nameLabel.setTag(item.uid);
		holder.nameLabel.setOnClickListener(mNameClickListener);
		holder.timeLabel.setText(Utils.timeSinceNow(mContext, item.createTime));
		holder.floorLabel.setText(mContext.getString(R.string.floors, item.floor));

		String imageUrl = item.pic;
		// An empty URL or the literal "0" counts as no picture. The view is then hidden so a
		// recycled row does not keep an older image.
		if (TextUtils.isEmpty(imageUrl) || imageUrl.equalsIgnoreCase("0")) {
			holder.imageView.setVisibility(View.GONE);
		} else {
			holder.imageView.setImageUrl(Utils.getThumbImageUrl(imageUrl), mImageLoader);
			holder.imageView.setVisibility(View.VISIBLE);
			// The row displays the thumbnail, but the tag holds the full-size URL that
			// mImageClickListener opens.
			holder.imageView.setTag(Utils.getImageUrl(imageUrl));
			holder.imageView.setOnClickListener(mImageClickListener);
		}

		return convertView;
	}

	/**
	 * Scans the loaded replies for the one whose rid matches and returns its floor. It returns -1
	 * when no loaded reply matches.
	 */
	private int getFloor(long rid) {
		int floor = -1;
		for (CircleReply item : mPostList) {
			if (rid == item.rid) {
				floor = item.floor;
				break;
			}
		}
		return floor;
	}

	private final View.OnClickListener mNameClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the user page for the tagged uid, passing the visible and possibly shortened
			// name as user_name, then records an analytics event.
			long uid = (Long) v.getTag();
			Bundle mBundle = new Bundle();
			mBundle.putLong("to_user_id", uid);
			mBundle.putString("user_name", ((TextView) v).getText().toString());
			Intent intent = new Intent(mContext, UserPageActivity.class);
			intent.putExtras(mBundle);
			mContext.startActivity(intent);
			MobclickAgent.onEvent(mContext, "event_quandetail_celluser");
		}
	};

	private final View.OnClickListener mImageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The viewer gets a one-item list holding the tapped image's URL, and the same URL is
			// passed as the selected image.
			String url = (String) v.getTag();
			ArrayList<String> list = new ArrayList<String>();
			list.add(url);
			Intent intent = new Intent(mContext, ImageActivity.class);
			intent.putExtra("imgsrc", url);
			intent.putStringArrayListExtra("images", list);
			mContext.startActivity(intent);
		}
	};

	private static final class ViewHolder {
		public TextView contentLabel;
		public TextView nameLabel;
		public TextView timeLabel;
		public TextView floorLabel;
		public NetworkImageView imageView;
	}
}
