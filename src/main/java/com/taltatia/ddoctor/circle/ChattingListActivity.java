/*
 * Shows the user's chat conversations as a paged list, opens one in ChattingActivity on tap, and
 * deletes one after confirmation on long press. request posts the current offset; onResponse
 * appends the returned chats and onErrorResponse undoes the offset step. Scrolling to the last
 * chat while the list is idle moves mOffset forward by one page. A footer row shows loading or
 * end-of-list text. mIsDataLoading keeps two page fetches from running at once.
 */
package com.taltatia.ddoctor.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.ChattingList;
import com.taltatia.ddoctor.model.ChattingMsg;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ConfirmDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChattingListActivity extends BaseActivity implements Response.Listener<ChattingList>, Response.ErrorListener, AdapterView.OnItemClickListener, 
AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener {
	private ChatListAdapter mChatListAdapter;
	private TextView mFootView;
	private static final int PAGE_SIZE = 20;
	private int mOffset;
	/**
	 * True from request until either response handler runs; also tells onErrorResponse that the
	 * failure was a page fetch.
	 */
	private boolean mIsDataLoading;
	private int mLastItemIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatting_list);
		
		setTitle(R.string.chatting_room);
		
		// Starts hidden and is shown by request only while a later page loads.
		mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999, 12);
		mFootView.setBackgroundColor(0xffffffff);	
		mFootView.setGravity(Gravity.CENTER);
		mFootView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dp2px(this, 36)));
		mFootView.setVisibility(View.GONE);
		
		mChatListAdapter = new ChatListAdapter(this);
		final ListView listView = (ListView)findViewById(R.id.list_view);
		// The footer is added as not selectable, so taps on it do not reach onItemClick.
		listView.addFooterView(mFootView, null, false);
		listView.setAdapter(mChatListAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setOnScrollListener(this);
		
		showLoadingView();
		request();
	}
	
	private void request(){
		mIsDataLoading = true;
		
		// Example: offset 20 with 20 chats shown makes the footer visible; the first load never
		// shows it.
		if(mOffset > 0 && mChatListAdapter.getCount() >= PAGE_SIZE){
			mFootView.setVisibility(View.VISIBLE);
		}
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		params.put("offset", String.valueOf(mOffset));
		params.put("limit", String.valueOf(PAGE_SIZE));
		
		NetworkRequest.post("https://app.service.example/chat/v1/list", params, ChattingList.class, this, this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		ChattingMsg msg = mChatListAdapter.getItem(position);
		final long cid = msg.cid;
		showDialog(cid);		
		// Returning true consumes the long press, so onItemClick does not also fire for it.
		return true;
	}
	
	private void showDialog(final long chatId){
		final ConfirmDialog dialog = new ConfirmDialog(this);
		dialog.setMessage(getString(R.string.msg_delete_tip))
		.setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				deleteMessage(chatId);
				
				dialog.dismiss();
			}
		})
		.setNegativeButton(getString(R.string.cancel), null);
		
		dialog.show();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			// Needs the last real chat row in view and no fetch pending; the footer is excluded by
			// onScroll's index.
			if(mLastItemIndex == mChatListAdapter.getCount() - 1
					&& !mIsDataLoading){
				mOffset += PAGE_SIZE;
				
				request();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// the extra -1 skips the footer view
		mLastItemIndex =firstVisibleItem + visibleItemCount - 1 - 1; 
	}	
	
	private void deleteMessage(final long cid){
		Map<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		params.put("cid", String.valueOf(cid));
		
		// Any successful reply removes the row whatever its body says; failures go to this
		// activity's onErrorResponse.
		NetworkRequest.post("https://app.service.example/chat/v1/delete",params, new Response.Listener<String>() {			

			@Override
			public void onResponse(String response) {
				mChatListAdapter.deleteData(cid);
			}
		}, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ChattingMsg msg = mChatListAdapter.getItem(position);
		
		Bundle args = new Bundle();
		// ChattingActivity reads chat_id and to_user_id from these extras; user_id is not read
		// there.
		args.putLong("chat_id", msg.cid);
		args.putLong("to_user_id", msg.toUid);
		args.putLong("user_id", msg.uid);
		
		Intent intent = new Intent(ChattingListActivity.this, ChattingActivity.class);
    	intent.putExtras(args);
    	startActivity(intent);
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		// Only a failed later page gives back its offset step, e.g. 40 back to 20; the first page
		// stays at 0.
		if(mIsDataLoading && mOffset > 0){
			mOffset -= PAGE_SIZE;
		}
		mIsDataLoading = false;
		mFootView.setVisibility(View.GONE);
		
		// The error view appears only when no chats are shown, so loaded rows stay visible.
		if(mChatListAdapter.getCount() == 0){
			setError();
		}
	}

	@Override
	public void onResponse(ChattingList response) {
		if(response != null
				&& response.data != null){
			List<ChattingMsg> chattingList = response.data.chats;
			if(chattingList != null
					&& chattingList.size() > 0){
				// Pages are appended, never replacing earlier ones, since refresh is false.
				mChatListAdapter.addData(chattingList, false);
			} else if(mChatListAdapter.getCount() > 0){
				// An empty page with chats already shown switches the footer text to the
				// end-of-list message.
				if(mChatListAdapter.getCount() > 0)
					mFootView.setText(R.string.no_more_content);
			}
		} else if(mChatListAdapter.getCount() > 0){
			if(mChatListAdapter.getCount() > 0)
				mFootView.setText(R.string.no_more_content);
		}
		
		// Cleared on every path so the next idle scroll can page again.
		mIsDataLoading = false;
		hideLoadingView();
	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip repeated lookups.
	 */
	private static class ViewHolder{
		public NetworkImageView imageView;
		public TextView nameLabel;
		public TextView contentLabel;
		public TextView timeLabel;
	}	
	/**
	 * Keeps the loaded chats in arrival order and draws each as avatar, name, last content and
	 * relative time.
	 */
	private static class ChatListAdapter extends BaseAdapter{
		private Context mContext;
		private LayoutInflater mInflater;
		private List<ChattingMsg> mChatList = new ArrayList<ChattingMsg>();
		private ImageLoader mImageLoader;
		
		public ChatListAdapter(Context context){
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mImageLoader = NetworkRequest.getImageLoader();
		}
		
		/**
		 * With refresh true the old rows are cleared first; the list is redrawn either way.
		 */
		public void addData(List<ChattingMsg> chatList, boolean refresh){
			if(refresh){
				mChatList.clear();
			}
			
			mChatList.addAll(chatList);
			notifyDataSetChanged();
		}
		
		public void deleteData(long cid){
			// Only the first chat with that cid is removed; the break leaves the loop right after
			// the removal, since further iteration over the changed list would throw.
			for(ChattingMsg msg : mChatList){
				if(msg.cid == cid){
					mChatList.remove(msg);
					
					break;
				}
			}
			
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return mChatList.size();
		}

		@Override
		public ChattingMsg getItem(int position) {
			return mChatList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they shift when a chat is deleted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// A new row is inflated only when there is no view to recycle; otherwise its holder
			// comes from the tag.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.chatting_list_item, parent, false);
				
				holder = new ViewHolder();
				holder.imageView = (NetworkImageView)convertView.findViewById(R.id.image_view);
				holder.nameLabel = (TextView)convertView.findViewById(R.id.label_name);
				holder.contentLabel = (TextView)convertView.findViewById(R.id.label_content);
				holder.timeLabel = (TextView)convertView.findViewById(R.id.label_time);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			ChattingMsg chattingMsg = getItem(position);
			
			holder.imageView.setImageUrl(Utils.getImageUrl(chattingMsg.avatar), mImageLoader);
			holder.nameLabel.setText(chattingMsg.name);
			// Type 0 shows the text; any other type shows the picture placeholder string instead
			// of the content.
			if(chattingMsg.type == 0){
				holder.contentLabel.setText(chattingMsg.content);		
			} else {
				holder.contentLabel.setText(mContext.getString(R.string.msg_picture));
			}
			// The time is shown relative to now from the chat's update time.
			holder.timeLabel.setText(Utils.timeSinceNow(mContext, chattingMsg.updateTime));			
			
			return convertView;
		}
	}
}
