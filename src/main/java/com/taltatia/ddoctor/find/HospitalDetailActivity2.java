/*
 * Shows one hospital's details in a list header and pages through its user comments below, ten at
 * a time, as the user scrolls to the bottom. onCreate reads the hospital id and name from the
 * intent extras, builds the list with the header and a footer status row, then calls request for
 * the first page. request, the scroll callbacks and the two response callbacks share mOffset and
 * mIsDataLoading, so only one page load runs at a time and a failed load rolls the offset back.
 * Submitting a comment posts it, and on success the list is cleared and reloaded from offset zero.
 */
package com.taltatia.ddoctor.find;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.member.Comment;
import com.taltatia.ddoctor.member.CommentDoc;
import com.taltatia.ddoctor.share.ShareItem;
import com.taltatia.ddoctor.share.SharePDPopupWindow;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 医院详情界面。
 */
public class HospitalDetailActivity2 extends BaseActivity implements Response.Listener<CommentDoc>,
        Response.ErrorListener, AbsListView.OnScrollListener {

    /**
     * Intent extra keys read in onCreate: the id as a long, the name as the title text.
     */
    public static final String HOSPITAL_ID = "hospital_id";
    public static final String HOSPITAL_NAME = "hospital_name";

    /**
     * 每页获取评论个数。
     */
    private static final int PAGE_SIZE = 10;

    private EditText mEditText;
    /**
     * Offset of the next comment page to request; grows by PAGE_SIZE per page and returns to zero
     * after a successful submission.
     */
    private int mOffset;
    private View setView;
    private long mHospitalId;
    private HospitalInfoHeader mHeaderView;
    /**
     * 评论列表。
     */
    private CommentListAdapter mListAdapter;

    /**
     * Footer row under the list; shows the loading text while a later page loads and the
     * no-more-content text once a page comes back empty.
     */
    private TextView mFootView;
    /**
     * 列表条目索引，用于检查列表是否滑动至最底部。
     */
    private int mLastItemIndex;
    /**
     * 是否正在加载数据。
     */
    private boolean mIsDataLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_hospital_detail2);
        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setRightViewText(R.string.share);
        // The share link is built from mHospitalId, so it relies on onCreate having read the id
        // from extras below, which happens before any click can arrive.
        titleView.setRightOnClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ShareItem item = new ShareItem();
                item.shareTitle = HospitalDetailActivity2.this. getString( R.string. app_name);
                item.shareSingleDesc = HospitalDetailActivity2.this. getString( R.string. app_name);
                item.shareDesc = getString(R.string.hospital_share);
                item.shareUrl = "http://app.petclinic.example/share/v1/hospital?hid=" + mHospitalId ;

                SharePDPopupWindow dialog = new SharePDPopupWindow( HospitalDetailActivity2.this, item);
                dialog.show();
            }
        });

        // getExtras returns null when the intent carries no extras, so callers must put both keys.
        Bundle extras = getIntent().getExtras();
        titleView.setTitle(extras.getString(HOSPITAL_NAME));
        mHospitalId = extras.getLong(HOSPITAL_ID);

        // 初始化列表
        mListAdapter = new CommentListAdapter(this);

        // 加载提示view
        mFootView = Utils.generateTextView(this, R.string.loading, 0xFF999999, 12f);
        mFootView.setBackgroundColor(0xFFFFFFFF);
        mFootView.setGravity(Gravity.CENTER);
        // Height is 36 dp converted to pixels by dp2px.
        mFootView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, dp2px(36)));
        // Hidden until request asks for a page beyond the first.
        mFootView.setVisibility(View.GONE);

        // 初始化头部view，用于显示医院基本信息
        mHeaderView = new HospitalInfoHeader(this);
        // The settings button inside the header is made invisible on this screen but still takes
        // its space in the layout.
        setView= mHeaderView.findViewById(R.id.btn_settings);
        setView.setVisibility(View.INVISIBLE);
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // 设置医院ID
        mHeaderView.setHospitalId(mHospitalId);

        mEditText = (EditText) findViewById(R.id.edit_send);

        ListView listView = (ListView) findViewById(R.id.list_view);
        // Passing false makes the header and footer unselectable; they are added before
        // setAdapter, which older ListView versions require, and they shift row positions by one
        // in onScroll.
        listView.addHeaderView(mHeaderView, null, false);
        listView.addFooterView(mFootView, null, false);
        listView.setAdapter(mListAdapter);
        listView.setOnScrollListener(this);

        // The first page shows the full-screen loading view rather than the footer, because
        // mOffset is still zero.
        showLoadingView();
        request();
    }

    /**
     * 加载数据。
     */
    private void request() {
        // Set before sending so onScrollStateChanged cannot start another request until a callback
        // clears it.
        mIsDataLoading = true;
        if (mOffset > 0) {
            mFootView.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = new HashMap<>();
        params.put("hid", String.valueOf(mHospitalId));
        params.put("offset", String.valueOf(mOffset));
        params.put("limit", String.valueOf(PAGE_SIZE));
        // Both result callbacks land on this activity: onResponse with a parsed CommentDoc,
        // onErrorResponse on failure.
        NetworkRequest.post("http://app.petclinic.example/hospital/v2/comment", params, CommentDoc.class, this, this);
    }

    /**
     * 滚动到底部时，加载更多数据。
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page only when scrolling has stopped, the footer row is on screen and no
        // request is running.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                && mLastItemIndex == mListAdapter.getCount()
                && !mIsDataLoading) {
            mOffset += PAGE_SIZE;
            request();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // Row positions include the header, so comments sit at 1..count and the footer at count+1.
        // Example with 10 comments: the footer is at 11, so last visible position 11 minus 1 gives
        // 10, equal to getCount, which is what onScrollStateChanged checks.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoadingView();
        mFootView.setVisibility(View.GONE);
        // Undo the increment made before this page was requested so the next scroll asks for the
        // same offset again; the first page stays at zero.
        if (mOffset > 0) {
            mOffset -= PAGE_SIZE;
        }
        mIsDataLoading = false;
    }

    @Override
    public void onResponse(CommentDoc response) {
        // Non-empty pages are appended; the footer keeps its current state.
        if (response != null && response.data != null) {
            List<Comment> comments = response.data.comments;
            if (comments != null && comments.size() > 0) {
                mListAdapter.addData(comments);
            } else {
                // 没有数据，说明已经加载完毕，显示没有更多数据
                if (mListAdapter.getCount() > 0) {
                    mFootView.setText(R.string.no_more_content);
                } else {
                    mFootView.setVisibility(View.GONE);
                }
            }
        } else {
            if (mListAdapter.getCount() > 0) { // 已经加载过数据，没加载到更多数据
                mFootView.setText(R.string.no_more_content);
            }
        }

        // Both the first-page loading view and the busy flag are released on every response path.
        hideLoadingView();
        mIsDataLoading = false;
    }

    /**
     * Holds the comments in load order; addData appends a page and clear empties the list, each
     * notifying the ListView to redraw.
     */
    private static class CommentListAdapter extends BaseAdapter {

        private List<Comment> comments = new ArrayList<Comment>();

        private LayoutInflater mInflater;
        private Context mContext;

        private final com.android.volley.toolbox.ImageLoader mImageLoader =
                NetworkRequest.getImageLoader();

        /**
         * One formatter and one Date are shared by every row and are touched only from getView on
         * the UI thread.
         */
        private SimpleDateFormat mDateFormat;

        private Date mDate = new Date();

        public CommentListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
            mDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        }

        public void addData(List<Comment> list) {
            comments.addAll(list);
            notifyDataSetChanged();
        }

        public void clear() {
            comments.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Comment getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when no recycled view is offered, and the holder stored
            // as its tag saves repeated findViewById calls.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_comment_layout, parent, false);
                holder = new ViewHolder();
                holder.imageView = (CircleImageView) convertView.findViewById(R.id.user_icon);
                holder.contentText = (TextView) convertView.findViewById(R.id.content_text);
                holder.nameText = (TextView) convertView.findViewById(R.id.user_name);
                holder.dateText = (TextView) convertView.findViewById(R.id.update_time);
                holder.addressText = (TextView) convertView.findViewById(R.id.address_label);
                holder.dogTypeText = (TextView) convertView.findViewById(R.id.dog_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Comment comment = getItem(position);

            // The avatar shows the gray placeholder both while loading and on error.
            String avatarUrl = Utils.getThumbImageUrl(comment.avatar);
            // 加载头像
            mImageLoader.get(avatarUrl, ImageLoader.getImageListener(holder.imageView,
                    R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));

            holder.contentText.setText(comment.content);
            String userName = comment.name;
            if (TextUtils.isEmpty(userName)) {
                userName = mContext.getString(R.string.user_unknown);
            }
            holder.nameText.setText(userName);
            // createTime is in seconds; multiplying by 1000L as a long gives milliseconds without
            // int overflow, e.g. 86400 becomes 86400000.
            mDate.setTime(comment.createTime * 1000L);
            holder.dateText.setText(mDateFormat.format(mDate));
            String address = comment.location;
            if (TextUtils.isEmpty(address)) {
                address = mContext.getString(R.string.address_empty);
            }
            // Addresses longer than 12 characters are cut to their first 11 plus "...", so a
            // 15-character address shows as 14 characters.
            if (address.length() > 12) {
                address = address.substring(0, 11) + "...";
            }
            holder.addressText.setText(address);

            // Family values of 9999, zero or below show the not-added text; other values are
            // looked up by Config.getDogTypeName and set only when the lookup yields a name.
            if (comment.family != 9999 && comment.family > 0) {
                String familyName = Config.getDogTypeName(comment.family);
                if (!TextUtils.isEmpty(familyName)) {
                    holder.dogTypeText.setText(familyName);
                }
            } else {
                holder.dogTypeText.setText(R.string.dog_not_added);
            }

            return convertView;
        }
    }

    private static class ViewHolder {
        private CircleImageView imageView;
        public TextView contentText;
        public TextView nameText;
        public TextView dateText;
        public TextView addressText;
        public TextView dogTypeText;
    }

    /**
     * Click handler for the submit button; empty input only shows a toast and sends nothing.
     */
    public void onSubmitButtonClicked(View view) {
        String comment = mEditText.getText().toString();
        if (TextUtils.isEmpty(comment)) {
            Utils.showToast(this, R.string.comment_empty_tip);
        } else {
            showProgress(getString(R.string.submitting));
            Map<String, String> params = new HashMap<>();
            params.put("content", comment);
            params.put("hid", String.valueOf(mHospitalId));
            params.put("rate", "4");
            // The user token from Config is sent with the comment, along with a fixed rate of 4.
            params.put("DUID", Config.getUserToken(this));

            NetworkRequest.post("https://app.petclinic.example/hospital/v1/commentadd", params,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            hideProgress();
                            if (!TextUtils.isEmpty(response)) {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    // A missing errNo defaults to -1, so only an explicit 0 counts
                                    // as success.
                                    int errNo = json.optInt("errNo", -1);
                                    if (errNo == 0) {
                                        // 提交成功，刷新评论列表
                                        mOffset = 0;
                                        mListAdapter.clear();
                                        request();

                                        Utils.showToast(HospitalDetailActivity2.this, R.string.comment_success);
                                        mEditText.setText("");
                                    } else {
                                        Utils.showToast(HospitalDetailActivity2.this, R.string.comment_fail);
                                    }
                                } catch (JSONException e) {
                                    Utils.showToast(HospitalDetailActivity2.this, R.string.comment_fail);
                                }
                            } else {
                                Utils.showToast(HospitalDetailActivity2.this, R.string.comment_fail);
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            int stringId = R.string.comment_fail;
                            // The failure toast is replaced by the network message when the device
                            // has no connection.
                            if (!Utils.isNetworkConnected(HospitalDetailActivity2.this)) {
                                stringId = R.string.network_invalid;
                            }
                            Utils.showToast(HospitalDetailActivity2.this, stringId);
                            hideProgress();
                        }
                    });
        }
    }

}
