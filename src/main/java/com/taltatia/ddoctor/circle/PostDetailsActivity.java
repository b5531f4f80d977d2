/*
 * Shows one circle post with a paged list of its replies. The user can add a reply, optionally
 * with a picture, delete a reply after confirming, share the post, or slide open a pane of related
 * content that refreshes every 30 seconds while the screen is in the foreground. The post id comes
 * from the launching intent. request() posts the current offset and page size; onResponse fills
 * the header once and hands each page of replies to the adapter. Scrolling to the bottom moves the
 * offset forward one page, and a swipe refresh sets it back to zero. The flags mIsDataLoading and
 * mIsRefresh link the network callbacks to the scroll and refresh events. mReplyId picks the floor
 * that the next reply answers.
 */
package com.taltatia.ddoctor.circle;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.CircleReply;
import com.taltatia.ddoctor.model.PostDetailsDoc;
import com.taltatia.ddoctor.model.PostItem;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ConfirmDialog;
import com.taltatia.ddoctor.view.ProgressingDialog;
import com.taltatia.ddoctor.view.ShareDialog;
import com.taltatia.ddoctor.view.ShareOption;
import com.taltatia.ddoctor.view.slidingmenu.SlidingMenu;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailsActivity extends ImageUploadActivity implements Response.Listener<PostDetailsDoc>,
        Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener, TextWatcher, AdapterView.OnItemLongClickListener {
    /**
     * Message code used only for the periodic refresh of the related-content pane that mHandler
     * drives.
     */
    private static final int MSG_UPDATE_RIGHT_PANE = 1234;
    /**
     * Delay between related-pane refreshes, in milliseconds (30 seconds).
     */
    private static final long UPDATE_INTERVAL_TIME = 30 * 1000;
    /**
     * Number of replies asked for per request; it is also the step added to or taken back from
     * mOffset.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Request code whose result makes onActivityResult refresh the related pane.
     */
    public static final int REQUEST_CODE_QUESTION = 138;

    /**
     * Stays 0 if the intent carries no extras, and becomes -1 if the extras lack "post_id"; either
     * value is still sent to the server.
     */
    private long mPostId;
    private PostItem mPostItem;
    /**
     * Reply being answered; 0 means no floor is chosen, and this value is sent as reply_rid.
     */
    private long mReplyId;
    /**
     * Offset of the page last requested, kept in steps of PAGE_SIZE.
     */
    private int mOffset;

    private PostInfoView mHeaderView;
    private TextView mFootView;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ListView mListView;
    private ShareDialog mShareDialog;

    private SlidingMenu mSlidingMenu;
    private ReplyListAdapter mReplyListAdapter;
    private ProgressingDialog mProgress;

    private EditText mEditText;
    private ImageButton mImageButton;
    private PostRelateView mPostRelateView;
    private ImageButton mClearButton;
    private View mContentLayout;
    /**
     * Index of the last visible reply among adapter items; onScroll sets it, and
     * onScrollStateChanged compares it with the adapter count.
     */
    private int mLastItemIndex;

    /**
     * True while a swipe refresh is pending, so the callbacks stop the spinner and the adapter
     * knows the page is a refresh.
     */
    private boolean mIsRefresh;
    /**
     * Makes sure the header is filled from the first response only, even though every page returns
     * the post again.
     */
    private boolean mIsPostInfoSet;
    /**
     * Blocks a second page request while one is in flight.
     */
    private boolean mIsDataLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_details, R.layout.post_details_title);
        setTitle(R.string.group_post);
        Button button = Utils.generateButton(this, R.string.consult);
        button.setOnClickListener(mOnConsultClickListener);
        setRightView(button);
        findViewById(R.id.btn_share).setOnClickListener(mShareClickListener);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Read before request() and setPostId below, because both use mPostId.
            mPostId = bundle.getLong("post_id", -1);
        }
        // Inflated without a parent because the sliding menu takes it as its content view below.
        mContentLayout = LayoutInflater.from(this).inflate(R.layout.post_details, null);
        mPostRelateView = new PostRelateView(this);
        mClearButton = (ImageButton) mContentLayout.findViewById(R.id.text_clear);
        mReplyListAdapter = new ReplyListAdapter(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT);
        mHeaderView = new PostInfoView(this);
        mHeaderView.setLayoutParams(params);
        mImageButton = (ImageButton) mContentLayout.findViewById(R.id.btn_camera);
        mEditText = (EditText) mContentLayout.findViewById(R.id.edit_reply);
        mEditText.addTextChangedListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) mContentLayout.findViewById(R.id.swipe_fresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);

        // The footer starts hidden; request() shows it only while a later page is loading.
        mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999, 12.0f);
        mFootView.setBackgroundColor(0xffffffff);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp2px(36)));
        mFootView.setVisibility(View.GONE);
        mListView = (ListView) mContentLayout.findViewById(R.id.post_list);
        mListView.addHeaderView(mHeaderView);
        // Added as non-selectable, so it is not a clickable list item.
        mListView.addFooterView(mFootView, null, false);
        mListView.setAdapter(mReplyListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnScrollListener(this);

        int screenSize = getResources().getDisplayMetrics().widthPixels;
        // The side pane takes 450/640 of the screen width; for example, 1080 px gives (int)(1080 ×
        // 450 / 640) = 759 px.
        int behindSize = (int) (screenSize * 450.0f / 640.0f);
        mSlidingMenu = (SlidingMenu) findViewById(R.id.sliding_menu);
        mSlidingMenu.setMode(1);
        mSlidingMenu.setTouchModeAbove(0);
        mSlidingMenu.setContent(mContentLayout);
        mSlidingMenu.setBehindWidth(behindSize);
        mSlidingMenu.setMenu(mPostRelateView);
        mSlidingMenu.setShadowDrawable(R.drawable.shadow_right);
        mSlidingMenu.setShadowWidth(dp2px(8));

        // The first page loads right away; onResponse or onErrorResponse hides the loading view.
        showLoadingView();
        request();
        mPostRelateView.setPostId(mPostId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any pending refresh before scheduling one, so resuming twice never leaves two
        // refresh chains running.
        mHandler.removeMessages(MSG_UPDATE_RIGHT_PANE);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_RIGHT_PANE, UPDATE_INTERVAL_TIME);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the periodic pane refresh while the activity is not in the foreground.
        mHandler.removeMessages(MSG_UPDATE_RIGHT_PANE);
    }

    public void onCameraButtonClicked(View view) {
        MobclickAgent.onEvent(this, "event_quandetail_inputbar_image");
        showPhotoChooser();
    }

    /**
     * The text is trimmed. If it is blank but a picture is attached, a fixed picture message is
     * sent as the content. If both are empty, nothing is sent.
     */
    public void onReplyButtonClicked(View view) {
        if (!Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.network_invalid);
        } else {
            MobclickAgent.onEvent(this, "event_quandetail_inputbar_send");
            String string = mEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(string))
                submit(string);
            else if (!TextUtils.isEmpty(mPictureId))
                submit(getString(R.string.msg_picture));
        }
    }

    /**
     * Goes back to replying to the post itself by clearing the chosen floor and restoring the
     * default hint.
     */
    public void onClearButtonClicked(View v) {
        mReplyId = 0L;
        mEditText.setHint(getString(R.string.reply));
        mClearButton.setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The clear button shows only while the input is empty and hides as soon as text is typed.
     */
    @Override
    public void afterTextChanged(Editable s) {
        mClearButton.setVisibility(s.length() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Starts again from the first page; mIsRefresh tells onResponse to pass the refresh flag to
     * the adapter.
     */
    private void refreshList() {
        mIsRefresh = true;
        mOffset = 0;
        request();
    }

    /**
     * Sets the loading flag before sending, so scroll events cannot queue a duplicate page.
     */
    private void request() {
        mIsDataLoading = true;
        // Shows the "loading" footer only for later pages, and only when the list already holds
        // more than one page of replies.
        if (mOffset > 0 && mReplyListAdapter.getCount() > PAGE_SIZE)
            mFootView.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        params.put("pid", String.valueOf(mPostId));
        params.put("offset", String.valueOf(mOffset));
        params.put("limit", String.valueOf(PAGE_SIZE));
        // The same object receives both the parsed PostDetailsDoc and any error.
        NetworkRequest.post("http://api.petclinic.example/circle/v1/postdetail", params, PostDetailsDoc.class,
                this, this);
    }

    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        refreshList();
    }

    /**
     * A failed load stops the refresh spinner, hides the loading view and footer, and clears the
     * loading flag so the next scroll can try again.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if (mIsRefresh) {
            mIsRefresh = false;
            mSwipeRefreshLayout.setRefreshing(false);
        }
        hideLoadingView();
        // Takes back the page step added by onScrollStateChanged, so the same page is asked for
        // again; for example, 20 becomes 10, and the next idle scroll returns to 20.
        if (mOffset > 0)
            mOffset -= PAGE_SIZE;
        mIsDataLoading = false;
        mFootView.setVisibility(View.GONE);
    }

    /**
     * Handles every page, the first one and refreshes included.
     */
    @Override
    public void onResponse(PostDetailsDoc response) {
        if (response != null && response.data != null) {
            mPostItem = response.data.post;
            // The header is set from the first response that carries a post; later pages leave it
            // as it is.
            if (mPostItem != null && !mIsPostInfoSet) {
                mHeaderView.setData(mPostItem);
                mIsPostInfoSet = true;
            }
            List<CircleReply> replyList = response.data.replys;
            // An empty page with replies already shown means the list has ended, so the footer
            // text changes to "no more content". If nothing has loaded at all, the footer is
            // hidden.
            if (replyList != null && replyList.size() > 0) {
                mReplyListAdapter.addData(replyList, mIsRefresh);
            } else if (mReplyListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
            } else {
                mFootView.setVisibility(View.GONE);
            }
        } else if (mReplyListAdapter.getCount() > 0) {
            mFootView.setText(R.string.no_more_content);
        }
        if (mIsRefresh) {
            mIsRefresh = false;
            mSwipeRefreshLayout.setRefreshing(false);
        }
        mIsDataLoading = false;
        hideLoadingView();
    }

    /**
     * Clicking a reply makes it the target of the next submit and shows its floor in the hint;
     * header clicks are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < mListView.getHeaderViewsCount())
            return;
        // Subtracts one for the single header view to get the adapter index.
        CircleReply item = mReplyListAdapter.getItem(position - 1);
        mReplyId = item.rid;
        mEditText.setHint(getString(R.string.reply_floor, item.floor, ""));
        mClearButton.setVisibility(View.VISIBLE);
    }

    /**
     * A long press on a reply offers to delete it, but only for a logged-in user. Returning false
     * for the header or a logged-out user lets the event go on as a normal press.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
            long id) {
        if (position < mListView.getHeaderViewsCount())
            return false;
        if (!Config.isLogin(this)) {
            Utils.showToast(this, R.string.not_login);
            return false;
        }
        final CircleReply item = mReplyListAdapter.getItem(position - 1);
        showDialog(item);
        return true;
    }

    /**
     * Loads the next page only once scrolling stops with the last reply visible. mIsDataLoading
     * prevents a second request while one is pending.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // For example, with 10 replies loaded, the last index reaches 10 only when the final
            // reply is on screen; the offset then moves from 0 to 10.
            if (mLastItemIndex == mReplyListAdapter.getCount()) {
                if (!mIsDataLoading) {
                    mOffset += PAGE_SIZE;
                    request();
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Index of the last visible reply, leaving out the header view
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
    }

    /**
     * Shows the chosen picture as a 36 dp thumbnail on the camera button.
     */
    @Override
    protected void setPreview(String filePath) {
        Utils.setPreview(filePath, mImageButton, dp2px(36));
    }

    @Override
    protected void onUploadSuccess(String fileId) {
    }

    @Override
    protected void onUploadFail() {
    }

    /**
     * Sends the reply for the current post to the floor in mReplyId, along with any uploaded
     * picture id from the image-upload base class. The progress dialog is created once and shared
     * with deleteReply.
     */
    private void submit(final String content) {
        if (mProgress == null)
            mProgress = new ProgressingDialog(this);
        mProgress.setMessage(getString(R.string.reply_in));
        mProgress.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        params.put("pid", String.valueOf(mPostId));
        params.put("reply_rid", String.valueOf(mReplyId));
        params.put("content", content);
        if (!TextUtils.isEmpty(mPictureId)) {
            params.put("picture_id", mPictureId);
        }
        NetworkRequest.post("http://api.petclinic.example/circle/v1/replyadd", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply counts as accepted only when errNo is 0. A missing errNo reads as -1,
                // which is handled as a server error.
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        int code = jObj.optInt("errNo", -1);
                        if (code == 0) {
                            // Resets the input bar, the camera icon, and the target floor to their
                            // defaults for the next reply.
                            mEditText.setText("");
                            mEditText.setHint(R.string.reply);
                            mImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            mImageButton.setImageResource(R.drawable.btn_camera);
                            mReplyId = 0;
                            // Builds the new reply on the device from the cached user info, so it
                            // shows without reloading. Its floor is the current count plus one,
                            // and its times are in seconds.
                            CircleReply reply = new CircleReply();
                            reply.pid = mPostId;
                            UserInfo userInfo = Config.getUserInfo(PostDetailsActivity.this);
                            if (userInfo != null) {
                                reply.name = userInfo.name;
                                reply.avatar = userInfo.avatar;
                            }
                            reply.uid = Config.getUserId(PostDetailsActivity.this);
                            reply.floor = mReplyListAdapter.getCount() + 1;
                            reply.content = content;
                            reply.createTime = System.currentTimeMillis() / 1000;
                            reply.updateTime = System.currentTimeMillis() / 1000;
                            if (!TextUtils.isEmpty(mPictureId)) {
                                reply.pic = mPictureId;
                            } else {
                                reply.pic = "";
                            }
                            List<CircleReply> replyList = new ArrayList<CircleReply>();
                            replyList.add(reply);
                            // Passes false so the new reply is added without counting as a
                            // refresh.
                            mReplyListAdapter.addData(replyList, false);
                            // Scrolls to the end; the +1 accounts for the header view in front of
                            // the adapter items.
                            mListView.setSelection(mReplyListAdapter.getCount() + 1);
                            // Clears the attached picture so it is not sent again with the next
                            // reply.
                            mPictureId = "";
                            Utils.showToast(PostDetailsActivity.this, R.string.reply_success);
                        } else {
                            // Shows the server's errstr, falling back to a generic failure
                            // message.
                            String tip = jObj.optString("errstr",
                                    getString(R.string.reply_fail_server));
                            Utils.showToast(PostDetailsActivity.this, tip);
                        }
                    } catch (JSONException e) {
                        Utils.showToast(PostDetailsActivity.this, R.string.reply_fail_server);
                    }
                } else {
                    Utils.showToast(PostDetailsActivity.this, R.string.reply_fail_server);
                }
                // The dialog is dismissed on every path through this listener.
                mProgress.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error only closes the progress dialog and shows no message.
                mProgress.dismiss();
            }
        });
    }

    /**
     * The share dialog is built on the first click and kept. Later clicks reuse its link, which
     * holds the time of that first build.
     */
    private final View.OnClickListener mShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mShareDialog == null) {
                // Post details not loaded yet
                if (mPostItem == null)
                    return;
                // The title is the app name and the description is the post title. The link
                // carries the post id, the user id, and the time in seconds.
                ShareOption shareOption = new ShareOption();
                shareOption.title = getString(R.string.app_name);
                shareOption.description = mPostItem.title;
                shareOption.url = "http://api.petclinic.example/circle/v1/postdetailpage?pid=" + mPostId
                        + "&uid=" + Config.getUserId(PostDetailsActivity.this)
                        + "&time=" + System.currentTimeMillis() / 1000;
                List<String> images = mPostItem.pics;
                // Only the first picture of the post is used as the share image.
                if (images != null && images.size() > 0) {
                    shareOption.imageUrl = Utils.getImageUrl(images.get(0));
                }
                mShareDialog = new ShareDialog(PostDetailsActivity.this, shareOption);
            }
            mShareDialog.show();
        }
    };

    /**
     * The consult button in the title bar opens or closes the related-content side pane.
     */
    private final View.OnClickListener mOnConsultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mSlidingMenu.toggle();
            MobclickAgent.onEvent(PostDetailsActivity.this, "event_quandetail_rightnavitem");
        }
    };

    /**
     * Schedules itself again after each message, so one message sent in onResume keeps the pane
     * refreshing every 30 seconds until onPause or onDestroy removes it.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE_RIGHT_PANE && mPostRelateView != null)
                mPostRelateView.refresh();
            sendEmptyMessageDelayed(MSG_UPDATE_RIGHT_PANE, UPDATE_INTERVAL_TIME);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes the related pane whatever the result code, since only the request code is
        // checked.
        if (requestCode == REQUEST_CODE_QUESTION && mPostRelateView != null) {
            mPostRelateView.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeMessages(MSG_UPDATE_RIGHT_PANE);
    }

    /**
     * Asks for confirmation before deleting. Only the confirm button has a listener, so cancel
     * just closes the dialog.
     */
    private void showDialog(final CircleReply reply) {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getString(R.string.reply_delete_tip))
                .setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteReply(reply);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.cancel), null);
        dialog.show();
    }

    /**
     * Sends the reply's own post id, reply id, and author id. The adapter drops the row only after
     * the server returns errNo 0.
     */
    private void deleteReply(final CircleReply reply) {
        if (mProgress == null)
            mProgress = new ProgressingDialog(this);
        mProgress.setMessage(getString(R.string.delete_pending));
        mProgress.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        params.put("pid", String.valueOf(reply.pid));
        params.put("rid", String.valueOf(reply.rid));
        params.put("uid", String.valueOf(reply.uid));
        NetworkRequest.post("http://api.petclinic.example/circle/v1/replydelete", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The dialog closes first. An empty response then ends the call without any
                // message.
                mProgress.dismiss();
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        int code = jObj.optInt("errNo", -1);
                        if (code == 0) {
                            mReplyListAdapter.delete(reply);
                            Utils.showToast(PostDetailsActivity.this, R.string.reply_delete_success);
                        } else {
                            // On a failure code, the toast shows the server's errstr exactly as
                            // returned, with no fallback text.
                            String msg = jObj.optString("errstr");
                            Utils.showToast(PostDetailsActivity.this, msg);
                        }
                    } catch (JSONException e) {
                        Utils.showToast(PostDetailsActivity.this, R.string.reply_delete_fail);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error closes the dialog and reports that the delete failed.
                mProgress.dismiss();
                Utils.showToast(PostDetailsActivity.this, R.string.reply_delete_fail);
            }
        });
    }
}
