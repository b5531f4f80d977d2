/*
 * Shows a topic: a header built from the intent extras above a paginated list of replies, plus a
 * box for sending a reply. Replies load in pages of PAGE_SIZE from the reply-list endpoint and are
 * appended to the adapter. Pull-to-refresh clears the adapter and starts again from offset 0.
 * Stopping the scroll on the last reply loads the next page, with mIsDataLoading blocking
 * overlapping loads. A successful reply clears the input and triggers the same refresh.
 */
package com.taltatia.ddoctor.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.slide.SlidingActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicActivity extends SlidingActivity implements Response.Listener<TopicReplyDoc>,
        Response.ErrorListener, AbsListView.OnScrollListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Intent extra keys read in onCreate to build the header and pick the topic.
     */
    public static final String TOPIC_ID = "topic_id";
    public static final String TOPIC_URL = "topic_url";
    public static final String UPDATE_TIME = "update_time";
    public static final String RED_COUNT = "red_count";
    public static final String BLUE_COUNT = "blue_count";
    public static final String RED_CONTENT = "red_content";
    public static final String BLUE_CONTENT = "blue_content";
    public static final String MEMBER_COUNT = "member_count";

    private static final int PAGE_SIZE = 20;

    private TopicReplyAdapter mListAdapter;
    /**
     * True from the moment a request is sent until its response or error arrives; it blocks
     * scroll-triggered page loads in between.
     */
    private boolean mIsDataLoading;
    /**
     * Adapter index of the last visible reply, kept by onScroll and compared in
     * onScrollStateChanged.
     */
    private int mLastItemIndex;
    private long mTopicId;
    /**
     * Offset of the page being requested; it goes 0, 20, 40 as pages load and is reset by
     * onRefresh.
     */
    private int mOffset;

    private SwipeRefreshLayout mRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topic);

        BaseTitleBar titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.topic_today);

        // The activity has to be started with these extras; TOPIC_ID also sets mTopicId for every
        // request.
        Bundle extras = getIntent().getExtras();
        String url = extras.getString(TOPIC_URL);
        long updateTime = extras.getLong(UPDATE_TIME);
        int blueCount = extras.getInt(BLUE_COUNT);
        int redCount = extras.getInt(RED_COUNT);
        mTopicId = extras.getLong(TOPIC_ID);

        TopicHeaderLayout headerLayout = new TopicHeaderLayout(this);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to content.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(-1, -2);
        String blueContent = extras.getString(BLUE_CONTENT);
        String redContent = extras.getString(RED_CONTENT);
        headerLayout.setData(url, updateTime, blueCount, redCount, mTopicId,blueContent,redContent);
        headerLayout.setLayoutParams(lp);

        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setColorScheme(R.color.main_color, R.color.color2, R.color.color3, R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);

        mListAdapter = new TopicReplyAdapter(this);

        ListView listView = (ListView) findViewById(R.id.list_view_topic);
        // The header is not selectable and takes list position 0, which shifts reply positions by
        // one.
        listView.addHeaderView(headerLayout, null, false);
        listView.setAdapter(mListAdapter);
        listView.setOnScrollListener(this);

        findViewById(R.id.btn_send).setOnClickListener(this);

        request();
    }

    /**
     * The loading flag is set before posting so scroll events can't start a second load; this
     * activity handles the typed response in onResponse and any failure in onErrorResponse.
     */
    private void request() {
        mIsDataLoading = true;

        Map<String, String> params = new HashMap<>();
        params.put("tid", String.valueOf(mTopicId));
        params.put("offset", String.valueOf(mOffset));
        params.put("limit", String.valueOf(PAGE_SIZE));

        NetworkRequest.post("https://app.service.example/question/v2/TopicReplyList", params,
                TopicReplyDoc.class, this, this);
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        // The offset is reset and the adapter cleared before the request, so the first page fills
        // an empty list instead of being appended to old replies.
        mOffset = 0;
        mListAdapter.clear();
        request();
    }

    @Override
    public void onResponse(TopicReplyDoc response) {
        if (response != null && response.data != null) {
            List<TopicReply> replyList = response.data.replys;
            // A null or empty page leaves the adapter unchanged, but the loading flag and spinner
            // are still cleared below.
            if (replyList != null && replyList.size() > 0) {
                mListAdapter.addData(replyList);
            }
        }

        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            // Loads the next page only when scrolling stops with the last reply visible and no
            // load is running.
            if (mLastItemIndex == mListAdapter.getCount() - 1) {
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
        // Subtracts one for the last visible position and one more for the header row. Example:
        // first 0 and 6 visible gives list positions 0 to 5, which is adapter index 4.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_send) {
            submit();
        }
    }

    private void submit() {
        EditText editText = (EditText) findViewById(R.id.edit_reply);
        String text = editText.getText().toString();
        // Empty text is checked before login, so a logged-out user with an empty box only sees the
        // tip.
        if (TextUtils.isEmpty(text)) {
            Utils.showToast(this, R.string.topic_reply_empty_tip);
            return;
        }

        if (!Config.isLogin(this)) {
            // Sends the user to log in without posting; the typed text stays in the box.
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("DUID", Config.getUserToken(this));
        params.put("content", text);
        params.put("tid", String.valueOf(mTopicId));

        NetworkRequest.post("https://app.service.example/question/v1/TopicReplyAdd", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // errNo defaults to -1, so a reply without that key counts as a
                                // failure.
                                int code = jsonObject.optInt("errNo", -1);
                                if (code == 0) {
                                    Utils.showToast(TopicActivity.this, "回复成功");
                                    EditText editText = (EditText) TopicActivity.this.findViewById(R.id.edit_reply);
                                    editText.setText("");
                                    // Reloads from offset 0 so the new reply shows in a fresh
                                    // list.
                                    onRefresh();
                                    return;
                                }
                            } catch (JSONException ignored) {}
                        }
                        // Reached for an empty response, unparsable JSON or any non-zero errNo.
                        Utils.showToast(TopicActivity.this, "出错啦，稍后再试");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.showToast(TopicActivity.this, "出错啦，稍后再试");
                    }
                });
    }
}
