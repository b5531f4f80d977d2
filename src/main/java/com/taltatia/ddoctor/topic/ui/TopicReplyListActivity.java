/*
 * Shows one topic with its replies in a pull-to-refresh list, and lets the user post a comment or
 * a reply aimed at one user. getBundle reads the topic ids and an option to open the keyboard;
 * initView then builds the views and loads the first page. getList fetches pages: a top load
 * resets the paging offset and puts the topic header first, while a bottom load sends back the
 * maxtime/offset cursor saved from the last response. submitReply posts the text, adding touid
 * when a reply target is set, and reloads from the top on success. EventBus handlers set a reply
 * target or refresh follow state; the activity registers in onCreate and unregisters in onDestroy.
 */
package com.taltatia.ddoctor.topic.ui;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.net.StringRequestCallBack;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.base.utils.BaseUtils;
import com.taltatia.ddoctor.base.widget.BaseEditText;
import com.taltatia.ddoctor.base.widget.BaseToast;
import com.taltatia.ddoctor.base.widget.refreshlayout.BaseRecyclerAdapter;
import com.taltatia.ddoctor.base.widget.refreshlayout.IVerticalRefreshListener;
import com.taltatia.ddoctor.base.widget.refreshlayout.PullRefreshLayout;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
import com.taltatia.ddoctor.topic.event.FollowUserEvent;
import com.taltatia.ddoctor.topic.event.ReplyToUserEventModel;
import com.taltatia.ddoctor.topic.model.TopicModel;
import com.taltatia.ddoctor.topic.model.TopicReplyModel;
import com.taltatia.ddoctor.topic.request.TopicCommentRequest;
import com.taltatia.ddoctor.topic.request.TopicReplyListRequest;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopicReplyListActivity extends BaseActivity implements View.OnClickListener {
    private BaseTitleBar   baseTitleBar;
    private PullRefreshLayout pullRefreshLayout;
    private TopicReplyListAdapter topicReplyListAdapter;

    private View submitBtn;
    private BaseEditText baseEditText;
    private View touchView;

    //editText set HINT
    private String toUname = "";
    /**
     * Id of the user being replied to; 0 means a plain comment. submitReply sends touid only when
     * this is above 0, and resetEditText clears it when the box is empty.
     */
    private long toUid;
    /**
     * Read from the bundle; when true, initView opens the keyboard after a delay.
     */
    private boolean showInput = false;

    /**
     * Both ids go into every list request, and sid also goes into the comment request; both stay
     * null when the intent has no extras.
     */
    private String mid;
    private String sid;
    /**
     * Paging cursor taken from each list response and sent back on bottom loads; a top load resets
     * offset to 0 and sends no maxtime.
     */
    private long maxtime;
    private long offset;

    /**
     * Topic header from data.info on top loads, replaced on each refresh. It stays null until a
     * top load returns info, and the share button does nothing while it is null.
     */
    private TopicModel topicModel;


    @Override
    protected void initView() {
        super.initView();

        setContentView(R.layout.activity_topic_reply_list);
        baseTitleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        baseTitleBar.setTitle("详情");
        baseTitleBar.setRightIcon(R.drawable.icon_share_nav);

        // Builds the share item from the topic; the first picture becomes the share image only
        // when the list has at least one entry.
        baseTitleBar.setRightOnClick(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (topicModel != null) {
                    ShareItem shareItem = new ShareItem();
                    shareItem.shareTitle = getString(R.string.showpic_share_title);
                    shareItem.shareSingleDesc = getString(R.string.showpic_share_title);
                    shareItem.shareDesc = topicModel.content;
                    shareItem.shareType = "showpic_share";
                    shareItem.id = topicModel.sid;
                    shareItem.shareUrl = "http://share.example/weixinh5/theme/page/pic?sid=" + topicModel.sid;
                    if(topicModel.pics != null && topicModel.pics.size() > 0) {
                        shareItem.shareImageUrl = topicModel.pics.get(0);
                    }
                    SharePDPopupWindow shareDialog = new SharePDPopupWindow(TopicReplyListActivity.this, shareItem);
                    shareDialog.show();
                }
            }
        });

        // Tapping the title bar jumps the list back to its first item.
        baseTitleBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pullRefreshLayout.scrollToPositionWithOffset(0, 0);
            }
        });

        pullRefreshLayout = (PullRefreshLayout) findViewById(R.id.list);

        touchView = findViewById(R.id.touch);
        // Any touch on this overlay hides the keyboard and drops an unused reply target; returning
        // false leaves the event unconsumed so views below still get it.
        touchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                resetEditText();
                return false;
            }
        });

        pullRefreshLayout.setOnVerticalRefreshListener(iVerticalRefreshListener);
        topicReplyListAdapter = new TopicReplyListAdapter(this);
        pullRefreshLayout.setAdapter(topicReplyListAdapter);

        submitBtn = findViewById(R.id.submit);
        submitBtn.setOnClickListener(this);

        baseEditText = (BaseEditText) findViewById(R.id.edittext);

        // The first load is a top load with scroll target 0, so the header comes first.
        showProgress();
        getList(true, 0);

        if(showInput) {
            // Waits the activity_duration resource time before showing the keyboard.
            netUtil.getHandler().runWithDelay(new Runnable() {
                @Override
                public void run() {
                    showKeyBoard(baseEditText);
                }
            }, getResources().getInteger(R.integer.activity_duration));
        }
    }

    @Override
    protected void getBundle() {
        super.getBundle();

        // Missing extras leave sid and mid null and showInput false.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            sid = bundle.getString("BUNDLE_SID");
            mid = bundle.getString("BUNDLE_MID");
            showInput = bundle.getBoolean("BUNDLE_SHOW_INPUT");
        }
    }

    /**
     * Pulling at the top reloads the first page; reaching the bottom appends the next page using
     * the stored cursor.
     */
    private IVerticalRefreshListener       iVerticalRefreshListener = new IVerticalRefreshListener() {
        @Override
        public void onTopLoad() {
            getList(true, 0);
        }

        @Override
        public void onBottomLoad() {
            getList(false, 0);
        }

        @Override
        public void onNoMoreLoad(boolean hasMore) {
        }

        @Override
        public void onScrolled(RecyclerView view, int direction, int dev) {

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    };

    /**
     * fromTop picks refresh or append; scrollto is the position shown after a refresh. For
     * example, submitReply calls getList(true, 1): the header sits at position 0, so the list
     * lands on position 1, the first reply.
     */
    private void getList(final boolean fromTop, final int scrollto) {
        TopicReplyListRequest topicReplyListRequest = new TopicReplyListRequest();
        topicReplyListRequest.addPostParam("DUID", Config.getUserToken(this));
        topicReplyListRequest.addPostParam("sid", sid);
        topicReplyListRequest.addPostParam("mid", mid);
        topicReplyListRequest.addPostParam("limit", "10");
        // Append requests carry both cursor values; refresh requests send only offset 0.
        if (!fromTop) {
            topicReplyListRequest.addPostParam("maxtime", maxtime + "");
            topicReplyListRequest.addPostParam("offset", offset + "");
        } else {
            offset = 0;
            topicReplyListRequest.addPostParam("offset", offset + "");
        }

        netUtil.AsyncString(topicReplyListRequest, new StringRequestCallBack() {
            // A new callback is made for each request, so these fields carry one response from
            // parseJson to updateUI.
            boolean mHasMore;
            ArrayList<Object> arrayList = new ArrayList<>();

            @Override
            public void parseJson(JSONObject jsonObject, boolean fromCache) throws Exception {
                super.parseJson(jsonObject, fromCache);
                JSONArray jsonArray = jsonObject.optJSONObject("data").optJSONArray("list");

                // Every response overwrites the cursor, top loads included, so the next bottom
                // load follows the latest page.
                maxtime = jsonObject.optJSONObject("data").optLong("maxtime");
                offset = jsonObject.optJSONObject("data").optLong("offset");
                mHasMore = jsonObject.optJSONObject("data").optBoolean("hasMore");
                // Only top loads add the header, so appended pages hold replies only.
                if (fromTop) {
                    JSONObject topJsonObject = jsonObject.optJSONObject("data").optJSONObject("info");
                    if (topJsonObject != null) {
                        topicModel = new TopicModel(topJsonObject);
                        arrayList.add(topicModel);
                    }
                }

                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {

                    TopicReplyModel topicReplyModel = new TopicReplyModel(jsonArray.optJSONObject(i));
                    if (i == 0 && topicModel != null) {
                        topicModel.topicTitle = topicModel.topic_title;
                    }
                    arrayList.add(topicReplyModel);
                }
            }

            @Override
            public void updateUI(String url, boolean fromCache) {
                super.updateUI(url, fromCache);
                // fromTop and hasMore go to the adapter with the parsed items, which lets it tell
                // a refresh from an append.
                topicReplyListAdapter.updateUI(fromTop, mHasMore, pullRefreshLayout, arrayList, fromCache);

                // Only a refresh moves the list; appended pages keep the scroll position.
                if (fromTop) {
                    pullRefreshLayout.scrollToPositionWithOffset(scrollto, 0);
                }
                hideProgress();
            }

            @Override
            public void onError(VolleyError volleyError) {
                super.onError(volleyError);
                // Hides the progress indicator on failure so it doesn't stay shown.
                hideProgress();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Fast repeated taps are dropped, which stops the same comment from being sent twice.
        if (BaseUtils.isFastClick())
            return;

        if (view == submitBtn) {
            submitReply();
        }
    }

    /**
     * Posts the edit box text as a comment on sid, or as a reply when toUid is set, then reloads
     * the list on success.
     */
    private void submitReply() {
        TopicCommentRequest topicCommentRequest = new TopicCommentRequest();
        topicCommentRequest.addPostParam("sid", sid);
        if (toUid > 0) {
            topicCommentRequest.addPostParam("touid", toUid + "");
        }
        topicCommentRequest.addPostParam("DUID", Config.getUserToken(this));
        // The text is sent as typed; this method makes no empty check.
        topicCommentRequest.addPostParam("content", baseEditText.getText().toString());

        netUtil.AsyncString(topicCommentRequest, new StringRequestCallBack() {
            @Override
            public void parseJson(JSONObject jsonObject, boolean fromCache) throws Exception {
                super.parseJson(jsonObject, fromCache);
            }

            @Override
            public void updateUI(String url, boolean fromCache) {
                super.updateUI(url, fromCache);
                // Only errNo 0 counts as success; other results leave the text and the reply
                // target in place.
                if (errNo == 0) {
                    BaseToast.makeToast().setToastText("发送成功").showToast();
                    hideKeyBoard(baseEditText);
                    // The text must be cleared before resetEditText, because it clears toUid and
                    // the hint only when the box is empty; this order drops the reply target after
                    // each sent reply.
                    baseEditText.setText("");
                    resetEditText();

                    // Reloads from the top and scrolls to position 1 so the first reply is in
                    // view.
                    getList(true, 1);
                }
            }
        });
    }

    /**
     * Always hides the keyboard, but keeps the reply target while the box has text, so tapping
     * away doesn't detach a draft from its target.
     */
    private void resetEditText() {
        hideKeyBoard(baseEditText);
        if(TextUtils.isEmpty(baseEditText.getText().toString())) {
            toUid = 0;
            toUname = "";
            baseEditText.setHint("我要评论...");
        }
    }

    @Subscribe
    public void ReplyToUserEventModel(final ReplyToUserEventModel replyToUserEventModel) {
        showKeyBoard(baseEditText);
        baseEditText.setText("");
        toUid = replyToUserEventModel.toUid;
        baseEditText.setHint("@" + replyToUserEventModel.toUname);
        netUtil.getHandler().runWithDelay(new Runnable() {
            @Override
            public void run() {
                pullRefreshLayout.smoothScrollToPosition(replyToUserEventModel.position);
            }
        }, 300);
    }

    /**
     * Follow state changed somewhere: equal picks each TopicModel item whose uid matches the
     * event, and update copies hasfollow onto it. Reply items never match.
     */
    @Subscribe
    public void setFollowUserEvent(final FollowUserEvent event) {
        if (topicReplyListAdapter != null) {
            //没有退出的时候才会执行
            topicReplyListAdapter.updateWithFilter(new BaseRecyclerAdapter.Filter<Object>() {
                @Override
                public boolean equal(int position, Object o) {
                    if (o instanceof TopicModel) {
                        TopicModel data = (TopicModel) o;
                        if (data.uid == event.uid) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void update(int position, Object o) {
                    super.update(position, o);
                    if (o instanceof TopicModel) {
                        TopicModel data = (TopicModel) o;
                        data.hasfollow = event.hasfollow;
                    }
                }
            });

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy pairs the two calls, so events stop
        // arriving once the activity is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
