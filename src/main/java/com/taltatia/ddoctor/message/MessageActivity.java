/*
 * Shows the user's message groups in a paged list and opens the matching post, reply or chat
 * screen when a row is tapped. request() posts offset, limit and the user token; onResponse parses
 * the reply with Gson and appends the messages to MessageListAdapter, while onErrorResponse steps
 * the offset back. A pull-to-refresh sets the offset to zero and clears the list. When scrolling
 * stops with the footer row in view, the offset moves forward by PAGE_SIZE and the next page loads
 * if the last response said more exist. mOffset, mIsDataLoading and hasmore are the state these
 * callbacks share.
 */
package com.taltatia.ddoctor.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.extBean;
import com.taltatia.ddoctor.post.PostDetailActivity;
import com.taltatia.ddoctor.post.PostReplyDetailActivity;
import com.taltatia.ddoctor.question.NewReplyEvent;
import com.taltatia.ddoctor.question.ReplyChatActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.umeng.common.message.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * The activity is its own listener for network results, pull-to-refresh, row taps and scrolling,
 * so every callback reads and writes the same fields.
 */
public class MessageActivity extends BaseActivity implements Response.Listener<String>, Response.ErrorListener,
        SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener{

    /**
     * Offset of the page most recently requested. It moves in steps of PAGE_SIZE (0, 20, 40, …)
     * and is set back to 0 by a refresh.
     */
    private int mOffset;
    private static final int PAGE_SIZE = 20;
    /**
     * True from request() until one of the network callbacks runs. While it is true the scroll
     * handler starts no second load.
     */
    private boolean mIsDataLoading = false; 
    /**
     * Request code used when the chat screen is started for a result.
     */
    public static final int CHART_ROOM = 60000;
    private LocationManagerProxy mLocationManager;
    private MessageListAdapter mListAdapter;
    private Gson gson = new GsonBuilder().create();
    private SwipeRefreshLayout mRefreshLayout;
    private ImageView empty_msg;
    private Context mContext;
    private RelativeLayout footerview;
    /**
     * Index one past the last visible row, with the footer counted, as recorded by onScroll.
     */
    private int mLastItemIndex;
    /**
     * The server's hasMore flag from the last successful page. It decides whether reaching the
     * bottom fetches again or only shows a toast.
     */
    private boolean hasmore;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message);
        BaseTitleBar baseTitleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        baseTitleBar.setTitle(R.string.app_message);
        mListAdapter = new MessageListAdapter(this);
        mContext = this;
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setColorScheme(R.color.color1, R.color.color2, R.color.color3, R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);        
        empty_msg = (ImageView) findViewById(R.id.empty_msg);

        // The footer starts invisible and is shown only while a following page loads.
        footerview = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.item_footer_view, null);
        TextView message = (TextView) footerview.findViewById(R.id.txtData);
        message.setText("正在加载...");
        ProgressBar mProgressBar = (ProgressBar) footerview.findViewById(R.id.progress_bar);
        footerview.setVisibility(View.INVISIBLE);
        ListView mListView = (ListView) this.findViewById(R.id.list_view);
        // The footer is added before setAdapter, which older platform versions require, and is not
        // selectable. Because it counts as a row, the list's total is one more than the adapter's
        // count.
        mListView.addFooterView(footerview, null, false);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);       
        EventBus.getDefault().register(this);        
        // The list starts empty and the first page is fetched at offset 0.
        mListAdapter.clear();
        request();
    }
    
    @Subscribe
    public void onEvent(NewReplyEvent messageClass) {
        // The event is only logged, on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e("mgs", "onEVENT");
            }
        });
    }
    
    
    private void request() {
        mIsDataLoading = true;
        // The empty image is hidden while a load is running.
        empty_msg.setVisibility(View.INVISIBLE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("offset", "" + mOffset);
        params.put("limit", "" + PAGE_SIZE);
        params.put("DUID", Config.getUserToken(this));
        // This activity receives both the success and the error callback of the POST.
        NetworkRequest.post("https://api.example/message/v2/msggrouplist", params, this, this);

    }

    @Override
    public void onRefresh() {
        // A refresh restarts paging from the first item and drops the rows already loaded before
        // it fetches again.
        mOffset = 0;
        mRefreshLayout.setRefreshing(true);
        mListAdapter.clear();
        request();
    }

    @Override
    public void onErrorResponse(VolleyError error) {// 数据加载失败
        mRefreshLayout.setRefreshing(false);
        mIsDataLoading = false; // 数据加载完毕, 打开加载更多功能.
        // The empty image appears only when the first page fails. A failed later page leaves the
        // rows already shown in place.
        if (mOffset == 0) {
            empty_msg.setVisibility(View.VISIBLE);
        }
        // The scroll handler moved mOffset forward before it called request(), so a failed page
        // moves it back. For example, a failure at 40 returns it to 20, and the next bottom-scroll
        // asks for 40 again.
        if (mOffset > 0) {
            mOffset -= PAGE_SIZE;
        }
        footerview.setVisibility(View.GONE);
        hideLoadingView();
    }

    @Override
    public void onResponse(String response) {// 数据加载完成
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Success requires errNo to be 0. getString throws when errstr is missing, which leads
            // to the catch block and shows the empty image.
            int errorNo = jsonObject.getInt("errNo");
            jsonObject.getString("errstr");
            if (errorNo == 0) {
                // The same text is parsed again with Gson into the bean that holds data.hasMore
                // and data.messages.
                MessageListBean message = gson.fromJson(response, MessageListBean.class);
                hasmore = message.data.hasMore;
                List<MessageListBean.MessageItemData> messageList = message.data.messages;
                if (messageList != null && messageList.size() > 0) {
                    empty_msg.setVisibility(View.INVISIBLE);
                    // New messages are appended, not replaced. onCreate and onRefresh clear the
                    // adapter before the first page.
                    mListAdapter.addData(messageList);
                }else {
                    empty_msg.setVisibility(View.VISIBLE);
                }

            } else {
                empty_msg.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            empty_msg.setVisibility(View.VISIBLE);
        }
        // The loading flag, spinner and footer are reset whatever the outcome, so the next scroll
        // or pull can load again.
        hideLoadingView();
        mIsDataLoading = false; // 数据加载完毕, 打开加载更多功能.
        mRefreshLayout.setRefreshing(false);
        footerview.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MessageListBean.MessageItemData msgItem = mListAdapter.getItem(position);
        String ext  = msgItem.ext;
        // ext is a JSON string. Only its auid is used, and only by the chat branch.
        extBean extData = gson.fromJson(ext, extBean.class);
        // An unread item is marked read only on the client. The red dot is hidden at once and the
        // adapter is refreshed so that recycled rows also show it as read.
        if (msgItem.is_read == 0) {
            mListAdapter.getItem(position).is_read = 1;
            view.findViewById(R.id.red_dot).setVisibility(View.INVISIBLE);
            mListAdapter.notifyDataSetChanged();
        }

        Intent intent1 = new Intent();
        // Type 10 messages concern posts. sub_type 1 opens the post with post_id, and any other
        // sub_type opens the reply screen with reply_id. msg_id carries the message id in every
        // case.
        if (msgItem.type == 10) {
            if (msgItem.sub_type == 1) {
                intent1.putExtra("post_id", msgItem.xid);
                intent1.putExtra("msg_id", msgItem.mid);                
                intent1.setClass(this, PostDetailActivity.class);
            } else if (msgItem.sub_type == 2) {
                intent1.putExtra("reply_id", msgItem.xid);
                intent1.putExtra("msg_id", msgItem.mid);                
                intent1.setClass(this, PostReplyDetailActivity.class);
            } else {
                intent1.putExtra("reply_id", msgItem.xid);
                intent1.putExtra("msg_id", msgItem.mid);
                intent1.setClass(this, PostReplyDetailActivity.class);
            }            startActivity(intent1);
        } else {

            // Every other type opens the chat for question xid with the answerer's auid from ext.
            // It is started for a result under CHART_ROOM.
            Intent intent = new Intent(this, ReplyChatActivity.class);
            intent.putExtra("question_id", msgItem.xid);
            intent.putExtra("answer_id", extData.auid);
            startActivityForResult(intent, CHART_ROOM);
        }
        
    }

    /**
     * Holds the child views found once per inflated row, so a recycled row does not look them up
     * again.
     */
    private static final class ViewHolder {
        public CircleImageView imageView;
        public TextView titleText;
        public TextView timeText;
        public TextView answer_name;
        public TextView answer_name_hint;
        public ImageView red_dot;
        public ImageView type;
    }

    /**
     * Keeps the messages in the order they arrived and turns each one into a list row.
     */
    private static final class MessageListAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private final List<MessageListBean.MessageItemData> mMessageList = new ArrayList<MessageListBean.MessageItemData>();
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        private final Date mDate = new Date();
        private final ImageLoader mImageLoader = NetworkRequest.getImageLoader();

        public MessageListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        public void addData(List<MessageListBean.MessageItemData> messageList) {
            mMessageList.addAll(messageList);
            notifyDataSetChanged();
        }

        public void clear() {
            mMessageList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mMessageList.size();
        }

        @Override
        public MessageListBean.MessageItemData getItem(int position) {
            return mMessageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Only a new row is inflated and searched for its child views. A recycled row carries
            // its holder in its tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.message_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.imageView = (CircleImageView) convertView.findViewById(R.id.answer_user_icon);
                viewHolder.titleText = (TextView) convertView.findViewById(R.id.msg_title);
                viewHolder.timeText = (TextView) convertView.findViewById(R.id.msg_time);
                viewHolder.answer_name = (TextView) convertView.findViewById(R.id.answer_name);
                viewHolder.answer_name_hint = (TextView) convertView.findViewById(R.id.answer_name_hint);
                viewHolder.red_dot = (ImageView) convertView.findViewById(R.id.red_dot);
                viewHolder.type = (ImageView) convertView.findViewById(R.id.icon_type);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            MessageListBean.MessageItemData msgItem = getItem(position);
            String url = Utils.getThumbImageUrl(msgItem.aAvatar);
            // The avatar thumbnail loads through Volley's ImageLoader, with the gray drawable
            // shown while it loads and on error.
            mImageLoader.get(url,
                    ImageLoader.getImageListener(viewHolder.imageView, R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
            // Both branches set the dot, because a recycled row keeps the previous row's
            // visibility.
            if (msgItem.is_read == 0) {
                viewHolder.red_dot.setVisibility(View.VISIBLE);
            }else {
                viewHolder.red_dot.setVisibility(View.INVISIBLE);
            }
            // The type icon depends on type: 1 uses icon_jizhen_xxsmall, 10 uses
            // icon_tiezi_xxsmall plus hint text chosen by sub_type 1 to 4, and any other type uses
            // icon_other_xxsmall.
            if (msgItem.type == 1){
                viewHolder.type.setImageResource(R.drawable.icon_jizhen_xxsmall); 
            } else if (msgItem.type == 10) {
                viewHolder.type.setImageResource(R.drawable.icon_tiezi_xxsmall);
                if (msgItem.sub_type == 1){
                    viewHolder.answer_name_hint.setText("邀请你回复该帖子");
                } else if (msgItem.sub_type == 2){
                    viewHolder.answer_name_hint.setText("回复你的帖子");
                } else if (msgItem.sub_type == 3){
                    viewHolder.answer_name_hint.setText("评论了你");
                } else if (msgItem.sub_type == 4){
                    viewHolder.answer_name_hint.setText("回复了你的评论");
                }
            } else {
                viewHolder.type.setImageResource(R.drawable.icon_other_xxsmall); 
            }
            viewHolder.titleText.setText(msgItem.content);
            // The creation time is shown relative to now.
            viewHolder.timeText.setText(Utils.timeSinceNow(mContext, msgItem.create_time));
            viewHolder.answer_name.setText(msgItem.aName);
            return convertView;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        // This unregister matches the register in onCreate, so EventBus stops holding and calling
        // this activity once it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int s) {
        // More loads only when scrolling stops with the footer in view and no load is running. For
        // example, 20 messages give 21 rows, so a first visible index of 12 plus 9 visible rows
        // gives 21 = getCount()+1.
        if (s == SCROLL_STATE_IDLE && mLastItemIndex == mListAdapter.getCount()+1 && !mIsDataLoading) {
            mOffset += PAGE_SIZE;
            // When the server reported no more content, only a toast is shown.
            if (hasmore) {
                footerview.setVisibility(View.VISIBLE);
                request();
            } else {
                Utils.showToast(this, R.string.no_more_content);
            }
        }

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The result is kept for onScrollStateChanged, which receives no row indexes itself.
        mLastItemIndex = firstVisibleItem + visibleItemCount;
    }

}
