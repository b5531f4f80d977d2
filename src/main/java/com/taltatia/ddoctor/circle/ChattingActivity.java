/*
 * Shows one chat conversation and sends new messages to the other user. onCreate reads the chat id
 * and peer user id from the intent extras, then request posts a paged fetch whose result lands in
 * onResponse or onErrorResponse. Scrolling to the last row while the list is idle advances mOffset
 * by one page and fetches again. The offset, loading, paging and end-of-data fields are shared
 * between the scroll callbacks and the response handlers. Sending posts either the uploaded
 * picture id or the typed text, and on success appends a locally built message and fetches again.
 */
package com.taltatia.ddoctor.circle;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.ChattingMsg;
import com.taltatia.ddoctor.model.ChattingRoomDoc;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ProgressingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChattingActivity extends ImageUploadActivity implements Response.Listener<ChattingRoomDoc>, Response.ErrorListener, AbsListView.OnScrollListener {
	private static final int PAGE_SIZE = 20;
	private long mToUid;
	private EditText mEditText;
	private ChattingRoomAdapter mListAdapter;
	private long mChatId;
	private ImageButton mImageButton;
	private boolean mIsDataLoading;
	/**
	 * Set only when a page comes back empty while rows are already shown; nothing here clears it,
	 * so after that request posts nothing.
	 */
	private boolean mDataEnd;
	/**
	 * Row offset of the next page asked for, moved in steps of PAGE_SIZE.
	 */
	private int mOffset;
	/**
	 * Index of the last visible row, updated by onScroll and compared with the adapter count when
	 * scrolling stops.
	 */
	private int mLastItemIndex;
	/**
	 * True only while a scroll-triggered page is pending, so a failure can undo that page's offset
	 * step.
	 */
	private boolean mIsPaging;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatting);
				
		mImageButton = (ImageButton)findViewById(R.id.btn_camera);
		mEditText = (EditText)findViewById(R.id.edit_send);
		
		Bundle args = getIntent().getExtras();
		if(args != null){
			// When an extra is absent, -1 is kept for the peer id and 0 for the chat id, and
			// request sends these values to the server as they are.
			mToUid = args.getLong("to_user_id", -1);
			mChatId = args.getLong("chat_id", 0);
		}
		
		final ListView listView = (ListView)findViewById(R.id.list_view);
		mListAdapter = new ChattingRoomAdapter(this, listView);
		listView.setOnScrollListener(this);
	
		showLoadingView();
		request();
	}

	private void request(){
		// Once mDataEnd is true this posts nothing, including the fetch that follows a successful
		// send.
		if(!mDataEnd){
			mIsDataLoading = true;
			Map<String, String> params = new HashMap<String, String>();
			params.put("DUID", Config.getUserToken(this));
			params.put("cid", String.valueOf(mChatId));
			params.put("to_uid", String.valueOf(mToUid));
			params.put("offset", String.valueOf(mOffset));
			params.put("limit", String.valueOf(PAGE_SIZE));
			
			NetworkRequest.post("https://app.service.example/chat/v1/detail", params, ChattingRoomDoc.class, this, this);
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			// The last row must be visible and no fetch pending. Example: with 20 rows and row 19
			// last visible, the offset goes from 0 to 20.
			if(mLastItemIndex == mListAdapter.getCount() - 1
					&& !mIsDataLoading){
				mOffset += PAGE_SIZE;	
				mIsPaging = true;
				request();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Example: first visible 15 and 5 visible gives index 19.
		mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
	}
	
	public void onCameraButtonClicked(View view){
		showPhotoChooser();
	}
	
	@Override
	public void onErrorResponse(VolleyError error) {
		// The error view appears only when there is nothing to show, so rows already loaded stay
		// on screen.
		if(mListAdapter.getCount() == 0){
			setError();
		}
		// Undoes the step from onScrollStateChanged, e.g. 20 back to 0, so the same page is asked
		// for again on the next scroll.
		if(mIsPaging){
			mOffset -= PAGE_SIZE;
			mIsPaging = false;
		}
		
		mIsDataLoading = false;
	}

	@Override
	public void onResponse(ChattingRoomDoc response) {
		if(response != null
				&& response.data != null){
			UserInfo user = response.data.user;
			UserInfo toUser = response.data.to_user;
			// toUser may still be null here; setUserInfo is skipped only when the current user is
			// missing.
			if(user != null){
				mListAdapter.setUserInfo(user, toUser);			
			}
			
			if(toUser != null){
				setTitle(toUser.name);
			}
				
			List<ChattingMsg> chattingMsgList = response.data.replys;
			if(chattingMsgList != null
					&& chattingMsgList.size() > 0){
				mListAdapter.addData(chattingMsgList, false);
			} else {
				// An empty first load does not set mDataEnd, so a later request can still fetch.
				if(mListAdapter.getCount() > 0){
					mDataEnd = true;
				}
			}
		} else {
			if(mListAdapter.getCount() > 0){
				mDataEnd = true;
			}
		}
		
		// Cleared on every path so the next idle scroll can request another page.
		mIsDataLoading = false;
		mIsPaging = false;
		hideLoadingView();
	}
	
	public void onSendButtonClicked(View view){
		// A pending picture wins over typed text; the text is not sent in that case.
		if(!TextUtils.isEmpty(mPictureId)){
			sendMessage(mPictureId);
		} else {
			String content = mEditText.getText().toString();
			if(!TextUtils.isEmpty(content))
				sendMessage(content);
		}
	}

	private void sendMessage(final String content){
		if(mProgress == null){
			mProgress = new ProgressingDialog(this);
		}
		mProgress.setMessage(getString(R.string.msg_sending));
		mProgress.show();
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("DUID", Config.getUserToken(this));
		params.put("to_uid", String.valueOf(mToUid));
		params.put("content", content);
		
		// 1 = picture message, 0 = text message
		final int type = TextUtils.isEmpty(mPictureId) ? 0 : 1;
		params.put("type", String.valueOf(type));
		
		// Unlike request, the reply arrives as a raw string and is parsed here by hand.
		NetworkRequest.post("https://app.service.example/chat/v1/send", params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if(!TextUtils.isEmpty(response)){
					try {
						JSONObject jObj = new JSONObject(response);
						// A missing errNo falls back to -1 and is treated as a failure.
						int code = jObj.optInt("errNo", -1);
						if(code == 0){
							mEditText.setText("");
							mImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							mImageButton.setImageResource(R.drawable.btn_camera);
							// Clearing the picture id makes the next send a text message again and
							// restores the camera icon above.
							mPictureId = "";
								
							// Null when the list is empty, in which case nothing is appended but
							// the fetch below still runs.
							ChattingMsg chattingMsg = makeMessage(content, type);
							if(chattingMsg != null){
								List<ChattingMsg> chatList = new ArrayList<ChattingMsg>();
								chatList.add(chattingMsg);
								mListAdapter.addData(chatList, true);
							}
							
							Utils.showToast(ChattingActivity.this, R.string.msg_send_success);
							
							request();
						} else {
							String tip = jObj.optString("errstr");
							Utils.showToast(ChattingActivity.this, tip);
						}
					} catch (JSONException e) {
						Utils.showToast(ChattingActivity.this, R.string.msg_send_parse_error);
					}								
				} else {
					Utils.showToast(ChattingActivity.this, R.string.msg_send_fail);
				}
				// Reached after every branch above, including a parse failure, so the dialog never
				// stays open after a reply.
				mProgress.dismiss();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Tells the user whether the failure came from having no connection or from the
				// request itself.
				if(!Utils.isNetworkConnected(ChattingActivity.this)){
					Utils.showToast(ChattingActivity.this, R.string.network_invalid);
				} else {
					Utils.showToast(ChattingActivity.this, R.string.msg_send_fail);
				}				
				mProgress.dismiss();
			}
		});
	}
	
	private ChattingMsg makeMessage(String content, int type){
		ChattingMsg msg = null;
		// The new message copies the last row's cid and takes its rid plus 2, e.g. 40 gives 42.
		if(mListAdapter.getCount() > 0){
			ChattingMsg lastMsg = mListAdapter.getItem(mListAdapter.getCount() - 1);
			msg = new ChattingMsg();
			msg.rid = lastMsg.rid + 2;
			msg.uid = Config.getUserId(this);
			msg.toUid = mToUid;
			msg.cid = lastMsg.cid;
			msg.type = type;
			msg.content = content;
			msg.createTime = System.currentTimeMillis();
		}
		return msg;
	}

	@Override
	protected void setPreview(String filePath) {
		// The chosen picture replaces the camera icon at 36dp.
		Utils.setPreview(filePath, mImageButton, dp2px(36));
	}

	@Override
	protected void onUploadSuccess(String pid) {
	}

	@Override
	protected void onUploadFail() {
	}
}
