/*
 * Shows chat messages in a ListView and picks one of two row layouts by comparing each message's
 * uid with the current user id. The constructor attaches the adapter to the given ListView and
 * reads a starting user id from Config. setUserInfo then replaces that id, and it must be called
 * before any row is drawn, because getView reads both users' avatars. addData appends messages and
 * can scroll to the last row after a delay. Each row shows either text or a network thumbnail, and
 * tapping the thumbnail opens the full image.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.ChattingMsg;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.question.ReplyViewHolder;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.List;

public class ChattingRoomAdapter extends BaseAdapter {
	/**
	 * ListView recycles rows of each type separately, so getItemViewType must only return 0 or 1,
	 * which is below this count.
	 */
	private static final int MAX_TYPE_COUNT = 2;
	private static final int ITEM_TYPE_MINE = 1;
	private static final int ITEM_TYPE_OTHERS = 0;
	private LayoutInflater mInflater;
	private Context mContext;
	private ImageLoader mImageLoader;
	private List<ChattingMsg> mChattingList = new ArrayList<ChattingMsg>();
	private long mUserId;
	private UserInfo mUser;
	private UserInfo mToUser;
	/**
	 * The clicked view's tag holds the full-size URL set in getView, and ImageActivity receives it
	 * both on its own and as a one-item list.
	 */
	private final View.OnClickListener mImageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String url = (String) v.getTag();
			ArrayList<String> imageList = new ArrayList<String>();
			imageList.add(url);

			Intent intent = new Intent(mContext, ImageActivity.class);
			intent.putExtra("imgsrc", url);
			intent.putStringArrayListExtra("images", imageList);
			mContext.startActivity(intent);
		}
	};

	private final View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private ListView mListView;
	
	public ChattingRoomAdapter(Context context, ListView listView) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mImageLoader = NetworkRequest.getImageLoader();
		mListView = listView;
		// The adapter binds itself here, so callers must not call setAdapter again.
		mListView.setAdapter(this);
		mUserId = Config.getUserId(context);
	}

	public void setUserInfo(UserInfo user, UserInfo toUser){
		mUser = user;
		// Replaces the id read from Config, so mine-or-others checks use the given user's uid;
		// user must not be null.
		mUserId = mUser.uid;
		mToUser = toUser;
	}
	
	public void addData(List<ChattingMsg> chattingList, boolean refresh) {
		// Messages are appended with no duplicate check, so a repeated message appears twice.
		mChattingList.addAll(chattingList);
		
		notifyDataSetChanged();
		
		if(refresh){
			// The 500 ms delay lets the list lay out the new rows first; getCount is read when the
			// runnable runs, so with 20 messages the selection becomes 19.
			mListView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					mListView.setSelection(ChattingRoomAdapter.this.getCount() - 1);
				}
			}, 500);
		}
	}

	@Override
	public int getViewTypeCount() {
		return MAX_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		ChattingMsg msg = getItem(position);
		// With mUserId 42, a message whose uid is 42 gets 1 and the mine layout, and any other uid
		// gets 0.
		return (msg.uid == mUserId) ? ITEM_TYPE_MINE : ITEM_TYPE_OTHERS;
	}
	
	@Override
	public int getCount() {
		return mChattingList.size();
	}

	@Override
	public ChattingMsg getItem(int position) {
		return mChattingList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable once messages are added.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int itemType = getItemViewType(position);
		
		ReplyViewHolder holder;
		
		// A recycled convertView always comes from the same view type, so its holder matches this
		// layout.
		if (convertView == null) {
			if(itemType == ITEM_TYPE_MINE){
				convertView = mInflater.inflate(R.layout.chat_item_mine, parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.chat_item_other, parent, false);
			}
			
			holder = new ReplyViewHolder();
			holder.timeText = (TextView) convertView.findViewById(R.id.time_label);
			holder.avatarView = (CircleImageView) convertView.findViewById(R.id.image_view);
			holder.imageView =  (NetworkImageView) convertView.findViewById(R.id.chat_image);
			holder.textView = (TextView) convertView.findViewById(R.id.chat_text);
			
			convertView.setTag(holder);
		} else {
			holder = (ReplyViewHolder) convertView.getTag();
		}

		ChattingMsg chattingMsg = getItem(position);
		
		// Needs mUser and mToUser set by setUserInfo, or dereferencing avatar throws.
		if(itemType == ITEM_TYPE_MINE){
			mImageLoader.get(Utils.getThumbImageUrl(mUser.avatar), ImageLoader.getImageListener(holder.avatarView,
					R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
		} else {
			mImageLoader.get(Utils.getThumbImageUrl(mToUser.avatar), ImageLoader.getImageListener(holder.avatarView,
					R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
		}
			
		holder.timeText.setText(Utils.timeSinceNow(mContext, chattingMsg.createTime));
		holder.avatarView.setTag(position);
		holder.avatarView.setOnClickListener(mAvatarClickListener);
		
		final int type = chattingMsg.type;
		
		// Type 0 is plain text, and any other value treats content as an image reference. Both
		// branches set each view's visibility because a recycled row may have shown the other
		// kind.
		if (type == 0) {
			holder.imageView.setVisibility(View.GONE);
			holder.textView.setText(chattingMsg.content);
			holder.textView.setVisibility(View.VISIBLE);
		} else {
			holder.textView.setVisibility(View.GONE);
			
			holder.imageView.setImageUrl(Utils.getThumbImageUrl(chattingMsg.content),
					mImageLoader);
			// The thumbnail is what gets displayed, while the full URL is kept in the tag for the
			// click handler.
			holder.imageView.setTag(Utils.getImageUrl(chattingMsg.content));
			holder.imageView.setOnClickListener(mImageClickListener);
			holder.imageView.setVisibility(View.VISIBLE);
		}
		
		return convertView;
	}
}
