/*
 * Shows a paged list of comments under one reply, fetched from a remote endpoint, and lets the
 * user post a new comment, optionally addressed to the author of a tapped comment. request() posts
 * the current offset and the activity itself receives the result in onResponse or onErrorResponse,
 * which append items and record whether more pages exist. Pull-to-refresh moves the offset forward
 * one page and requests again. Tapping a comment opens a small dialog whose reply or copy option
 * is handled in onClick. After a successful post, the list is cleared and reloaded from offset
 * zero.
 */
package com.taltatia.ddoctor.activity;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.adapter.CmmtListAdapter;
import com.taltatia.ddoctor.model.ReplyCmmtlistBean;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyCmmtListActivity extends BaseActivity implements Response.Listener<ReplyCmmtlistBean>, SwipeRefreshLayout.OnRefreshListener,
        Response.ErrorListener,AdapterView.OnItemClickListener, AbsListView.OnScrollListener,View.OnClickListener{

    private SwipeRefreshLayout mRefreshLayout;
    private ListView mCommtListView;
    private int mLastItemIndex;
    private CmmtListAdapter mListAdapter;

    /**
     * Holds the server's hasMore flag from the last successful response; it starts false, so a
     * pull before any data arrives only shows the no-more toast.
     */
    private boolean hasMore;

    private static final int PAGE_SIZE = 10;
    /**
     * Reply, post and reply-author ids read from the launching intent; each stays -1 when the
     * extra or the intent is missing and is sent to the server as "-1".
     */
    private long rid = -1;
    private long pid = -1;
    private long ruid = -1;
    private Rect mRect = new Rect();
    /**
     * Offset of the page most recently requested: 0 for the first page, then 10, 20 and so on as
     * onRefresh advances it by PAGE_SIZE.
     */
    private int mOffset = 0;
    private EditText edit_send;
    private ImageView noHascmmt;
    private Button mSendButton;
    private static final int REQUEST_CODE_REPLY = 100;
    private boolean mIsDataLoading = false;
    /**
     * Target user for the next comment; -1 means the comment addresses nobody, and submitAnswer
     * resets it to -1 after each post.
     */
    private long mToUid = -1;
    private String mToName;
    private Dialog mCmmtdialog;
    private RelativeLayout footerview;
    private TextView footerviewTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);
        setTitle("评论");
        Intent intent = getIntent();
        if (intent != null) {
            rid = intent.getLongExtra("rid", -1);
            pid = intent.getLongExtra("pid",-1);
            ruid = intent.getLongExtra("ruid",-1);
        }

        mCommtListView = (ListView) findViewById(R.id.commt_list_view);
        noHascmmt = (ImageView) findViewById(R.id.icon_pinglun_empty);
        mSendButton = (Button)findViewById(R.id.btn_reply);
        edit_send = (EditText) findViewById(R.id.edit_send);
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setColorScheme(R.color.main_color, R.color.color2, R.color.color3, R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);

        footerview = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.item_footer_view,null);
        footerviewTxt = (TextView)footerview.findViewById(R.id.txtData);
        footerviewTxt.setText("正在加载...");
        // The footer starts invisible and is only hidden again on errors in the shown code.
        footerview.setVisibility(View.INVISIBLE);
        mListAdapter = new CmmtListAdapter(this);
        mCommtListView.setAdapter(mListAdapter);
        mCommtListView.setOnItemClickListener(this);
        // The first page loads right away at offset 0, under the loading view that onResponse or
        // onErrorResponse later hides.
        showLoadingView();
        request();

    }





    private void request() {

        mIsDataLoading = true;
        Map<String, String> params = new HashMap<>();
        // The user token is optional for reading, so anonymous users can still load comments.
        if (Config.isLogin(this)) {
            params.put("DUID", Config.getUserToken(this));
        }
        params.put("offset", String.valueOf(mOffset));
        params.put("rid", String.valueOf(rid));
        params.put("limit", String.valueOf(PAGE_SIZE));

        // Passing this twice routes success to onResponse and failure to onErrorResponse.
        NetworkRequest.post("https://app.example/post/v1/replycommentlist", params, ReplyCmmtlistBean.class, this, this);
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both dialog options get the tapped item as their tag, so onClick can recover it without
        // keeping the position.
        final ReplyCmmtlistBean.ReplyCmmtItem reply =  mListAdapter.getItem(position);
        mCmmtdialog = new Dialog(this,R.style.cmmtdialog);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.cmmt_dialog_layout, null);
        mCmmtdialog.setContentView(dialogView);
        mCmmtdialog.show();
        getWindowManager();
        WindowManager.LayoutParams lp = mCmmtdialog.getWindow().getAttributes();
        // The dialog window is sized to 240 by 92 dp after show(), because the window attributes
        // are set on the window that show() has created.
        lp.width = Utils.dp2px(240);
        lp.height = Utils.dp2px(92);
        mCmmtdialog.getWindow().setAttributes(lp);
        LinearLayout replyLayout = (LinearLayout) dialogView.findViewById(R.id.icon_write);
        LinearLayout copyLayout = (LinearLayout) dialogView.findViewById(R.id.icon_fuzhi);
        replyLayout.setTag(reply);
        copyLayout.setTag(reply);
        replyLayout.setOnClickListener(this);
        copyLayout.setOnClickListener(this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Utils.showToast(this, R.string.server_error);
        hideLoadingView();
        footerview.setVisibility(View.INVISIBLE);
        // Undoes the advance from onRefresh when a pull-loaded page fails: an offset of 10 goes
        // back to 0, so the next pull asks for the same page. The initial load is not refreshing,
        // so its offset stays 0.
        if (mRefreshLayout.isRefreshing() && mOffset >= PAGE_SIZE) {
            mOffset -= PAGE_SIZE;
        }
        mRefreshLayout.setRefreshing(false);



    }

    @Override
    public void onResponse(ReplyCmmtlistBean listBean) {
        if (listBean != null && listBean.data != null) {
            ReplyCmmtlistBean.ReplyCmmtListData listdata = listBean.data;
            // An empty page only shows the empty icon on the first page; an empty later page
            // leaves the existing list as it is.
            if (listdata.comments == null || listdata.comments.size() == 0) {
                if (mOffset==0){
                    noHascmmt.setVisibility(View.VISIBLE);
                }
            }
            if(listdata != null && listdata.comments != null && listdata.comments.size()>0) {
                mListAdapter.addData(listdata.comments);
                // New items are appended; only after the first page is the list selection moved to
                // the end.
                if (mOffset == 0 ) {
                    mCommtListView.setSelection(mCommtListView.getBottom());
                }
            }


            // hasMore is updated only when data is present, so a null body keeps the earlier
            // value.
            hasMore = listBean.data.hasMore;
        }
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.icon_write:
                final ReplyCmmtlistBean.ReplyCmmtItem reply =  (ReplyCmmtlistBean.ReplyCmmtItem)v.getTag();
                // Choosing reply stores the comment author as the target and shows "@name" as the
                // hint; the target is only used by the next send.
                mToUid = reply.from_uid;
                mToName = reply.from_name;
                edit_send.setHint("@"+reply.from_name);
                mCmmtdialog.cancel();
                break;

            case R.id.icon_fuzhi:
                final ReplyCmmtlistBean.ReplyCmmtItem replys =  (ReplyCmmtlistBean.ReplyCmmtItem)v.getTag();
                // Copies only the comment text, as plain text, to the system clipboard.
                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", replys.content);
                clipboard.setPrimaryClip(clip);
                mCmmtdialog.cancel();
                break;


        }
    }
    public void onSendButtonClicked(View view) {
        String content = ((EditText) findViewById(R.id.edit_send)).getText().toString();
        if (TextUtils.isEmpty(content)) {
            Utils.showToast(this, R.string.input_answer_content);
        } else {
            // The button stays disabled until the request succeeds or fails, which blocks double
            // submits of the same text.
            mSendButton.setEnabled(false);
            submitAnswer(content);
        }
    }

    private void submitAnswer(String content) {
        Map<String, String> params = new HashMap<>();
        // Unlike request(), the token is always sent, since posting needs a user.
        params.put("DUID", Config.getUserToken(this));
        params.put("pid", String.valueOf(pid));
        params.put("rid", String.valueOf(rid));
        params.put("ruid", String.valueOf(ruid));
        params.put("content", content);
        // touid and toname are added only when a reply target was picked in the dialog.
        if (mToUid != -1){
            params.put("touid",""+mToUid);
            params.put("toname",mToName);
        }
        NetworkRequest.post("https://app.example/post/v1/addreplycomment", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jObj = new JSONObject(result);
                        int code = jObj.optInt("errNo", -1);
                        if (code == 0) {
                            Utils.showToast(ReplyCmmtListActivity.this, R.string.reply_success);
                        } else {
                            String st = jObj.optString("errstr","提交失败");
                            Utils.showToast(ReplyCmmtListActivity.this, st);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Any non-empty response, including one with a nonzero errNo or invalid JSON,
                    // clears the list and reloads from offset 0 so the new comment shows up.
                    mListAdapter.clear();
                    mOffset = 0;
                    request();
                    noHascmmt.setVisibility(View.GONE);
                    mCommtListView.setSelection(mCommtListView.getBottom());
                }
                // Input is reset on every successful HTTP response, even an empty one; on a
                // network error the typed text is kept so the user can resend.
                edit_send.setText("");
                edit_send.setHint("写下你的评论～");
                mSendButton.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(ReplyCmmtListActivity.this, R.string.reply_failed);
                mSendButton.setEnabled(true);
            }
        });
        // Runs right after the request is queued, before any response, so the reply target is
        // cleared even if the post later fails.
        mToUid = -1;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        // Recomputes the input box bounds on every touch because the box can move, for example
        // when the keyboard opens or closes.
        int[] location = new int[2];
        edit_send.getLocationOnScreen(location);
        mRect.left = location[0];
        mRect.top = location[1];
        mRect.right = location[0]+edit_send.getWidth();
        mRect.bottom = location[1]+edit_send.getHeight();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // A touch that starts outside the input box hides the soft keyboard; moves and releases
        // are ignored here.
        if (action == MotionEvent.ACTION_DOWN) {
            if (!mRect.contains(x, y)) {
                InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                input.hideSoftInputFromWindow(edit_send.getWindowToken(), 0);
            }
        }
        // The event always goes on to normal dispatch, so hiding the keyboard never swallows taps
        // on other views.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onRefresh() {
        // A pull loads the next page: offset 0 becomes 10 and another 10 items are requested; if
        // that request fails, onErrorResponse rolls the offset back.
        if (hasMore){
            mRefreshLayout.setRefreshing(true);
            mOffset += PAGE_SIZE;
            request();
        }else {

            Utils.showToast(ReplyCmmtListActivity.this,R.string.no_more_content);
            // With no more pages, the spinner is stopped at once, because no request will end it.
            mRefreshLayout.setRefreshing(false);
            hideProgress();
            hideLoadingView();
        }

    }



}
