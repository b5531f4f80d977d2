/*
 * Shows a paged list of comments for either an expert or a hospital, picked by the "comment_type"
 * extra, and loads PAGE_SIZE items at a time from a POST endpoint. onCreate reads the id, sets up
 * the list, footer and empty view, then calls request(). onResponse appends each page to the
 * adapter, and reaching the last row while the list is idle advances mOffset and requests again.
 * mIsDataLoading stops page requests from overlapping, and onErrorResponse rolls the offset back
 * so the failed page is requested again on the next scroll to the bottom.
 */
package com.taltatia.ddoctor.member;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommentListActivity extends BaseActivity implements View.OnClickListener,
                                                                Response.Listener<CommentDoc>, Response.ErrorListener,
                                                                AbsListView.OnScrollListener {

    /**
     * Values of the "comment_type" extra; any value other than COMMENT_TYPE_EXPERT is handled as a
     * hospital everywhere in this class.
     */
    public static final int COMMENT_TYPE_EXPERT = 12;
    public static final int COMMENT_TYPE_HOSPITAL = 13;

    private static final int PAGE_SIZE = 20;
    private static final int REQUEST_CODE_COMMENT = 10086;

    /**
     * Set by onScroll. Because the footer is itself a list row, this equals the adapter count only
     * when the footer row is on screen: with 20 comments the footer sits at position 20, so a last
     * visible index of 20 matches getCount() of 20.
     */
    private int mLastItemIndex;
    private boolean mIsDataLoading;

    /**
     * Offset of the latest requested page; grows by PAGE_SIZE per scroll load and is reset to 0 on
     * reload.
     */
    private int mOffset;
    private int mType;
    private int mHospitalId;
    private int mExpertId;

    private CommentListAdapter mListAdapter;
    private TextView mFootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* content view */
        setContentView(R.layout.activity_expert_comment);

        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setTitle(getString(R.string.search_netfriend_evaluate));
        Button button = Utils.generateButton(this, R.string.user_comment);
        button.setOnClickListener(this);
        titleView.setRightView(button);

        /* params */
        Bundle extras = getIntent().getExtras();
        mType = extras.getInt("comment_type");
        // Only the id for the chosen type is read; the other id keeps its default of 0 and is
        // never sent.
        if (mType == COMMENT_TYPE_EXPERT) {
            mExpertId = extras.getInt("expert_id");
        } else {
            mHospitalId = extras.getInt("hospital_id");
        }

        /* list view */
        mListAdapter = new CommentListAdapter(this);
        // The footer stays hidden for the first page, where the activity's loading view is used
        // instead; request() shows it only when mOffset is above 0.
        mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999, 12.0f);
        mFootView.setBackgroundColor(0xffffffff);
        mFootView.setGravity(Gravity.CENTER);
        mFootView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, dp2px(36)));
        mFootView.setVisibility(View.GONE);

        LinearLayout emptyLayout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.comment_empty, null);
        View btn = emptyLayout.findViewById(R.id.btn_comment);
        btn.setOnClickListener(this);

        ListView listView = (ListView) findViewById(R.id.list_view);
        ((ViewGroup) listView.getParent()).addView(emptyLayout);
        listView.setEmptyView(emptyLayout);
        // Added as a non-selectable footer before setAdapter, the order that older platform
        // versions require.
        listView.addFooterView(mFootView, null, false);
        listView.setAdapter(mListAdapter);
        listView.setOnScrollListener(this);

        showLoadingView();

        /* request data */
        request();
    }

    @Override
    public void onClick(View v) {
        Bundle extras = new Bundle();
        // Maps this activity's type constants onto CommentActivity's own constants and passes
        // along the matching id under the same extra key.
        if (mType == COMMENT_TYPE_EXPERT) {
            extras.putInt(CommentActivity.KEY_COMMENT_TYPE, CommentActivity.TYPE_EXPERT);
            extras.putInt("expert_id", mExpertId);
        } else {
            extras.putInt(CommentActivity.KEY_COMMENT_TYPE, CommentActivity.TYPE_HOSPITAL);
            extras.putInt("hospital_id", mHospitalId);
        }

        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_CODE_COMMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_COMMENT && resultCode
                == CommentActivity.RESULT_CODE_FINISH) {
            // Reloads only when fewer than 10 comments (PAGE_SIZE / 2) are shown. A short list is
            // refetched from page one so the new comment can appear. A longer list keeps its
            // loaded pages and scroll position.
            if (mListAdapter.getCount() < PAGE_SIZE / 2) {
                mListAdapter.clear();
                // reload from the first page
                mOffset = 0;
                request();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Fires only once the scroll settles with the footer visible and no request in flight,
            // so one fling to the bottom loads exactly one more page.
            if (mLastItemIndex == mListAdapter.getCount() && !mIsDataLoading) {
                mOffset += PAGE_SIZE;
                request();
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Example: firstVisibleItem 12 and visibleItemCount 9 give a last index of 20.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
    }

    private void request() {
        // Set before posting and cleared in both onResponse and onErrorResponse, so a scroll event
        // during the request cannot start a second one.
        mIsDataLoading = true;

        if (mOffset > 0) {
            mFootView.setVisibility(View.VISIBLE);
        }

        /* request params */
        Map<String, String> params = new HashMap<String, String>();
        if (mType == COMMENT_TYPE_EXPERT) {
            params.put("eid", String.valueOf(mExpertId));
        } else {
            params.put("hid", String.valueOf(mHospitalId));
        }
        // The second page, for example, is sent as offset 20 and limit 20.
        params.put("offset", String.valueOf(mOffset));
        params.put("limit", String.valueOf(PAGE_SIZE));

        String url;
        if (mType == COMMENT_TYPE_EXPERT) {
            url = "http://service.example/expert/v2/comment";
        } else {
            url = "http://service.example/hospital/v2/comment";
        }

        /* request data */
        NetworkRequest.post(url, params, CommentDoc.class, this, this);
    }

    @Override
    public void onResponse(CommentDoc response) {
        if (response != null && response.data != null) {
            List<Comment> comments = response.data.comments;
            // Three outcomes: a non-empty page is appended. An empty page after existing items
            // leaves the footer visible as a "no more content" marker. An empty first page hides
            // the footer so the empty view shows alone.
            if (comments != null && comments.size() > 0) {
                mListAdapter.addData(comments);
            } else if (mListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
            } else {
                mFootView.setVisibility(View.GONE);
            }
        } else if (mListAdapter.getCount() > 0) {
            mFootView.setText(R.string.no_more_content);
        }
        hideLoadingView();
        mIsDataLoading = false;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Undoes the increment from onScrollStateChanged so the same offset is requested again; a
        // failed first page keeps offset 0.
        if (mOffset > 0) {
            mOffset -= PAGE_SIZE;
        }
        hideLoadingView();
        mFootView.setVisibility(View.GONE);
        mIsDataLoading = false;
    }

    //
    // adapter
    //

    private static class ViewHolder {
        public TextView contentText;
        public TextView nameText;
        public TextView dateText;
        public RatingView ratingView;
    }

    /**
     * Holds comments in the order the pages arrive. addData appends and clear empties, and both
     * notify the list so it redraws.
     */
    private static class CommentListAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private SimpleDateFormat mDateFormat;
        private List<Comment> comments;
        /**
         * A single Date shared by every getView call, reset to each row's timestamp rather than
         * allocated per row.
         */
        private Date mDate;

        public CommentListAdapter(Context context) {
            comments = new ArrayList<Comment>();
            mDate = new Date();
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
            ViewHolder viewHolder;
            View view;
            // A new row is inflated only when there is no recycled view; its child views are
            // cached in a ViewHolder tag so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.item_comment, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.contentText = (TextView) view.findViewById(R.id.content_text);
                viewHolder.nameText = (TextView) view.findViewById(R.id.name_text);
                viewHolder.ratingView = (RatingView) view.findViewById(R.id.rating_view);
                viewHolder.dateText = (TextView) view.findViewById(R.id.date_text);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            Comment comment = getItem(position);
            viewHolder.contentText.setText(comment.content);
            viewHolder.ratingView.setRating(comment.rate);
            String name = comment.name;
            // A null or empty name falls back to the localized unknown-user label.
            if (TextUtils.isEmpty(name)) {
                name = mContext.getString(R.string.user_unknown);
            }
            viewHolder.nameText.setText(name);

            // createTime is multiplied by 1000 because Date expects milliseconds and the value is
            // treated as seconds; it is then formatted as year-month-day.
            mDate.setTime(comment.createTime * 1000);
            viewHolder.dateText.setText(mDateFormat.format(mDate));

            return view;
        }

    }

}
