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
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import de.greenrobot.event.EventBus;
import com.taltatia.ddoctor.fragment.BaseFragment;
import com.taltatia.ddoctor.message.MessageDoc.Question;
import com.taltatia.ddoctor.question.NewReplyEvent;
import com.taltatia.ddoctor.question.ReplyChatActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class MessageFragment extends BaseFragment implements Response.Listener<String>,
        Response.ErrorListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener,
        AbsListView.OnScrollListener {
    public static final int CHART_ROOM = 60000;
    private static final int PAGE_SIZE = 20;

    private Context mContext;
    
    private boolean mIsDataLoading = false;
    private int mOffset;
    private int mLastItemIndex;

    private SwipeRefreshLayout mRefreshLayout;
    private View msg_tab_red_dot;
    private MessageListAdapter mListAdapter;
    private ImageView empty_msg;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListAdapter = new MessageListAdapter(getActivity());
        mContext = getActivity();
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_message;
    }

    @Override
    protected void initView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ((TextView) mContentView.findViewById(R.id.title_label)).setText(R.string.app_message);

        mRefreshLayout = (SwipeRefreshLayout) mContentView
                .findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setColorScheme(R.color.color1, R.color.color2,
                R.color.color3, R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);
        
        empty_msg = (ImageView)mContentView.findViewById(R.id.empty_msg);
        msg_tab_red_dot = getActivity().findViewById(R.id.tab_msg_red_dot);

        ListView listView = (ListView) mContentView.findViewById(R.id.list_view);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
    }
    
    public void onEvent(NewReplyEvent event) {
        getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                mListAdapter.clear();
                request();
            }
        });
        
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListAdapter.clear();
        request();
    }

    @Override
    public void request() {
        mIsDataLoading = true;
        empty_msg.setVisibility(View.INVISIBLE);
        Map<String, String> params = new HashMap<String, String>();
        params.put("offset", "" + mOffset);
        params.put("limit", "" + PAGE_SIZE);
        params.put("DUID", Config.getUserToken(getActivity()));

        NetworkRequest.post("https://api.example/message/v1/msggrouplist", params, this, this);
    }

    @Override
    public void onRefresh() {
        mOffset = 0;
        mRefreshLayout.setRefreshing(true);
        mListAdapter.clear();
        request();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mRefreshLayout.setRefreshing(false);
        mIsDataLoading = false;
         empty_msg.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            int errorNo = jsonObject.getInt("errNo");
            String errstr = jsonObject.getString("errstr");

            if (errorNo == 0) {
                Gson gson = new GsonBuilder().create();
                MessageDoc message = gson.fromJson(response, MessageDoc.class);
                List<Question> messageList = message.data.msgqlist;
                if (messageList != null && messageList.size() > 0) {
                     empty_msg.setVisibility(View.INVISIBLE);
                    mListAdapter.addData(messageList);
                } else {
                     empty_msg.setVisibility(View.VISIBLE);
                }
            } else {
                 empty_msg.setVisibility(View.VISIBLE);
                Utils.showToast(mContext, errstr);
            }

        } catch (Exception e) {
            e.printStackTrace();
             empty_msg.setVisibility(View.VISIBLE);
        }

        mIsDataLoading = false;
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Question question = mListAdapter.getItem(position);
        if (question.isread == 0) {
            question.isread = 1;
            view.findViewById(R.id.red_dot).setVisibility(View.INVISIBLE);
            mListAdapter.notifyDataSetChanged();
            if (msg_tab_red_dot.getVisibility() == View.VISIBLE) {
                msg_tab_red_dot.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        msg_tab_red_dot.setVisibility(View.INVISIBLE);
                    }
                });
            }

        }
        Intent intent = new Intent(getActivity(), ReplyChatActivity.class);
        intent.putExtra("question_id", question.qid);
        intent.putExtra("answer_id", question.auid);
        startActivityForResult(intent, CHART_ROOM);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private static final class MessageListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;

        private final List<Question> mMessageList = new ArrayList<Question>();
        private final SimpleDateFormat mDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd", Locale.getDefault());
        private final Date mDate = new Date();

        private final ImageLoader mImageLoader;

        public MessageListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);

            mImageLoader = NetworkRequest.getImageLoader();
        }

        public void addData(List<Question> messageList) {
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
        public Question getItem(int position) {
            return mMessageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.message_list_item,
                        parent, false);
                holder = new ViewHolder();
                holder.imageView = (CircleImageView) convertView
                        .findViewById(R.id.answer_user_icon);
                holder.titleText = (TextView) convertView.findViewById(R.id.msg_title);
                holder.timeText = (TextView) convertView
                        .findViewById(R.id.msg_time);
                holder.answer_name = (TextView) convertView.findViewById(R.id.answer_name);
                holder.red_dot = (ImageView)convertView.findViewById(R.id.red_dot);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Question question = getItem(position);
            String url = Utils.getThumbImageUrl(question.aAvatar);
            mImageLoader.get(url, ImageLoader.getImageListener(
                    holder.imageView, R.drawable.ic_gdf_gray_small,
                    R.drawable.ic_gdf_gray_small));
            if (question.isread == 0) {
                holder.red_dot.setVisibility(View.VISIBLE);
            } else {
                holder.red_dot.setVisibility(View.INVISIBLE);
            }
            holder.titleText.setText(question.content);
            holder.timeText.setText(Utils.timeSinceNow(
                    mContext, question.update_time));
            holder.answer_name.setText(question.aName);
            return convertView;
        }

    }

    private static final class ViewHolder {
        public TextView answer_name;
        public TextView titleText;
        public TextView timeText;
        public CircleImageView imageView;
        public ImageView red_dot;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            if (mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
                mOffset += PAGE_SIZE;
                request();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        mLastItemIndex = firstVisibleItem + visibleItemCount;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            mOffset = 0;
            mListAdapter.clear();
            request();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHART_ROOM) {
            mListAdapter.clear();
            mOffset = 0;
            request();
        }
    }

}
