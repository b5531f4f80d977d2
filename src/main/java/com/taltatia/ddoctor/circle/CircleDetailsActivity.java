/*
 * Shows one circle's header and its paged post list, and lets the user join or quit the circle,
 * start a new post and delete posts. onCreate reads the circle id and sends the first request.
 * onResponse and onErrorResponse handle every page, whether it comes from the first load, a
 * pull-to-refresh, a return from the post editor or a scroll to the bottom of the list. Paging
 * state lives in mPage (an item offset stepped by PAGE_SIZE), mIsDataLoading, mDataEnd and
 * mIsRefresh, which these callbacks set and clear in turn. Join, quit and delete each post to the
 * server, share one progress dialog and treat an errNo of 0 as success.
 */
package com.taltatia.ddoctor.circle;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.Circle;
import com.taltatia.ddoctor.model.CircleDetails;
import com.taltatia.ddoctor.model.PostItem;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ConfirmDialog;
import com.taltatia.ddoctor.view.ProgressingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleDetailsActivity extends BaseActivity implements Response.Listener<CircleDetails>, Response.ErrorListener,
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Items asked for per request and the step by which mPage moves; with 10, pages start at
     * offsets 0, 10, 20 and so on.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Request code for the post editor; onActivityResult refreshes the list only when a result
     * comes back under this code.
     */
    private static final int REQUEST_CODE_POST = 200;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Adapter index of the last post row on screen, written by onScroll and compared with the
     * adapter count in onScrollStateChanged to decide when to load the next page.
     */
    private int mLastItemIndex;
    /**
     * True while a page request is out, so a scroll cannot start a second page load before the
     * first one is answered.
     */
    private boolean mIsDataLoading = false;
    /**
     * Membership as last reported by the server or set by a successful join or quit; the post
     * button opens the editor only when it is true.
     */
    private boolean mIsJoin;
    private TextView mFootView;
    private PostListAdapter mPostListAdapter;
    private long mCircleId;
    /**
     * Item offset sent as the offset parameter, not a page number.
     */
    private int mPage;
    /**
     * Set once a page comes back empty while posts are already shown; request() then does nothing
     * until refreshPostList clears it.
     */
    private boolean mDataEnd;
    /**
     * Progress dialog made on first use and then reused by join, quit and delete.
     */
    private ProgressingDialog mProgress;
    /**
     * True from refreshPostList until that request's response or error, so the adapter receives
     * the refresh flag and the swipe spinner gets stopped.
     */
    private boolean mIsRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_details);
        setTitle(R.string.circles);
        Button button = Utils.generateButton(this, R.string.post_thread);
        button.setOnClickListener(mOnSubmitClickListener);
        setRightView(button);
        // Without extras nothing below runs: no list is wired up and no request is sent.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            // Falls back to -1 when the extra is missing, and that value is still sent as cid in
            // every request.
            mCircleId = args.getLong("circle_id", -1);
            // Footer under the list that starts out reading loading and is later switched to the
            // no-more-content text; it starts hidden.
            mFootView = Utils.generateTextView(this, R.string.loading, 0xff999999, 12);
            mFootView.setBackgroundColor(0xffffffff);
            mFootView.setGravity(Gravity.CENTER);
            mFootView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(36)));
            mFootView.setVisibility(View.GONE);
            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_fresh_layout);
            mSwipeRefreshLayout.setColorScheme(R.color.color1,
                    R.color.color2, R.color.color3, R.color.color4);
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mPostListAdapter = new PostListAdapter(this);
            ListView listView = (ListView) findViewById(R.id.post_list);
            listView.addFooterView(mFootView);
            listView.setAdapter(mPostListAdapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            listView.setOnScrollListener(this);
            showLoadingView();
            // First page at offset 0, since mPage and the paging flags still hold their default
            // values here.
            request();
        }
    }

    /**
     * Fills the header with the circle's avatar, name and member count; called on each successful
     * response that carries a circle.
     */
    private void setupTopView(Circle data) {
        NetworkImageView networkImageView = (NetworkImageView) findViewById(R.id.image_view);
        networkImageView.setImageUrl(data.avatar,
                NetworkRequest.getImageLoader());
        networkImageView.setDefaultImageResId(R.drawable.ic_placeholder);
        networkImageView.setErrorImageResId(R.drawable.ic_placeholder);
        TextView textView = (TextView)findViewById(R.id.label_title);
        textView.setText(data.name);
        textView = (TextView) findViewById(R.id.label_member_num);
        textView.setText(getString(R.string.circle_member_count, data.memberNum));
    }

    /**
     * Quits the circle on the server; on errNo 0 the join button comes back. An empty response
     * body shows no toast and only closes the dialog. Being public with a View argument, it can be
     * bound as a layout click handler.
     */
    public void onCircleDeleteButtonClicked(View view) {
        if (mProgress == null) {
            mProgress = new ProgressingDialog(this);
        }
        mProgress.setMessage(getString(R.string.exit_circle));
        mProgress.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", String.valueOf(mCircleId));
        params.put("DUID", Config.getUserToken(this));
        NetworkRequest.post("https://api.circles.example/circle/v1/quit", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jObj = new JSONObject(response);
                                int code = jObj.optInt("errNo", -1);
                                if (code == 0) {
                                    mIsJoin = false;
                                    changeCircleStatus(mIsJoin);
                                    Utils.showToast(CircleDetailsActivity.this, R.string.circle_exit_success);
                                } else {
                                    // The server's errstr is shown when present, otherwise the
                                    // local failure text.
                                    String tips = jObj.optString("errstr", getString(R.string.circle_exit_fail));
                                    Utils.showToast(CircleDetailsActivity.this, tips);
                                }
                            } catch (JSONException e) {
                                Utils.showToast(CircleDetailsActivity.this, R.string.circle_exit_fail);
                            }
                        }
                        mProgress.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.showToast(CircleDetailsActivity.this, R.string.circle_exit_fail);
                        mProgress.dismiss();
                    }
                });
    }

    /**
     * Same flow as quitting but against the join endpoint; on success mIsJoin becomes true, which
     * also lets the post button open the editor.
     */
    public void onCircleAddButtonClicked(View view) {
        if (mProgress == null) {
            mProgress = new ProgressingDialog(this);
        }
        mProgress.setMessage(getString(R.string.circle_joining));
        mProgress.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("cid", String.valueOf(mCircleId));
        params.put("DUID", Config.getUserToken(this));
        NetworkRequest.post("https://api.circles.example/circle/v1/join", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jObj = new JSONObject(response);
                                int code = jObj.optInt("errNo", -1);
                                if (code == 0) {
                                    mIsJoin = true;
                                    changeCircleStatus(mIsJoin);
                                    Utils.showToast(CircleDetailsActivity.this, R.string.circle_join_success);
                                } else {
                                    String tips = jObj.optString("errstr", getString(R.string.circle_join_fail));
                                    Utils.showToast(CircleDetailsActivity.this, tips);
                                }
                            } catch (JSONException e) {
                                Utils.showToast(CircleDetailsActivity.this, R.string.circle_join_fail);
                            }
                        }
                        mProgress.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.showToast(CircleDetailsActivity.this, R.string.circle_join_fail);
                        mProgress.dismiss();
                    }
                });
    }

    /**
     * Shows exactly one of the join and quit buttons, matching isJoin.
     */
    private void changeCircleStatus(boolean isJoin) {
        ImageButton addButton = (ImageButton) findViewById(R.id.btn_circle_add);
        ImageButton deleteButton = (ImageButton) findViewById(R.id.btn_circle_delete);
        if (isJoin) {
            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // Shows the spinner; onResponse or onErrorResponse turns it off once the refresh request
        // ends.
        mSwipeRefreshLayout.setRefreshing(true);
        refreshPostList();
    }

    /**
     * Sends one page request for the current offset, unless the end of the list has been reached.
     */
    private void request() {
        if (!mDataEnd) {
            mIsDataLoading = true;
            // With PAGE_SIZE 10 this check fails at offsets 0 and 10, so the footer is made
            // visible only from offset 20 on.
            if (mPage > PAGE_SIZE) {
                mFootView.setVisibility(View.VISIBLE);
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("cid", String.valueOf(mCircleId));
            params.put("DUID", Config.getUserToken(this));
            params.put("offset", String.valueOf(mPage));
            params.put("limit", String.valueOf(PAGE_SIZE));
            // This activity handles both the parsed CircleDetails result and the failure.
            NetworkRequest.post("https://api.circles.example/circle/v1/info", params, CircleDetails.class, this, this);
        }
    }

    private void hideFootView() {
        if (mFootView.getVisibility() == View.VISIBLE) {
            mFootView.setVisibility(View.GONE);
        }
    }

    /**
     * A failed page load. With no posts shown the error view is set up; otherwise the list stays
     * as it is.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        if (mPostListAdapter.getCount() == 0) {
            setError();
        }
        mIsDataLoading = false;
        // Undoes the offset step so the next scroll asks for the same page again: a failed load at
        // offset 20 puts mPage back to 10. A refresh has already reset mPage to 0, so it is left
        // alone.
        if (!mIsRefresh && mPage >= PAGE_SIZE) {
            mPage -= PAGE_SIZE;
        }
        if (mIsRefresh) {
            mIsRefresh = false;
            mSwipeRefreshLayout.setRefreshing(false);
        }
        hideFootView();
    }

    /**
     * Handles every page result. A null body or data, or an empty post list, ends paging only when
     * some posts are already shown. On the first load the list just stays empty and paging stays
     * open.
     */
    @Override
    public void onResponse(CircleDetails response) {
        if (response == null || response.data == null) {
            if (mPostListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
                mDataEnd = true;
            }
        } else {
            Circle circle = response.data.circle;
            // Every response, a refresh included, resets mIsJoin from the server's value.
            mIsJoin = response.data.join;
            if (circle != null) {
                // the circle's owner can neither join nor quit it
                if (circle.uid == Config.getUserId(this)) {
                    findViewById(R.id.btn_circle_add).setVisibility(View.GONE);
                    findViewById(R.id.btn_circle_delete).setVisibility(View.GONE);
                } else {
                    changeCircleStatus(mIsJoin);
                }

                setupTopView(circle);
            }
            List<PostItem> postList = response.data.posts;
            if (postList != null && postList.size() > 0) {
                mPostListAdapter.addData(postList, mIsRefresh);
            } else if (mPostListAdapter.getCount() > 0) {
                mFootView.setText(R.string.no_more_content);
                mDataEnd = true;
            } else {
                hideFootView();
            }
        }
        // These steps run for every response, so the loading view is hidden and the load guard
        // cleared even when the body was null.
        hideLoadingView();
        mIsDataLoading = false;
        if (mIsRefresh) {
            mIsRefresh = false;
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Restarts paging from offset 0; clearing mDataEnd matters because request() does nothing
     * while it is set.
     */
    private void refreshPostList() {
        mIsRefresh = true;
        mDataEnd = false;
        mPage = 0;
        request();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful post from the editor started by the post button reloads the list.
        if (requestCode == REQUEST_CODE_POST && resultCode == PostCreateActivity.RESULT_CODE_SUCCESS) {
            refreshPostList();
        }
    }

    private View.OnClickListener mOnSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Non-members get a tip instead of the editor.
            if (mIsJoin) {
                Intent intent = new Intent(CircleDetailsActivity.this, PostCreateActivity.class);
                intent.putExtra("circle_id", mCircleId);
                startActivityForResult(intent, REQUEST_CODE_POST);
            } else {
                Utils.showToast(CircleDetailsActivity.this, R.string.add_circle_tips);
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PostItem postItem = mPostListAdapter.getItem(position);
        Intent intent = new Intent(this, PostDetailsActivity.class);
        intent.putExtra("post_id", postItem.pid);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Asks for confirmation before deleting; returning true consumes the long press so a
        // normal item click does not also fire.
        PostItem post = mPostListAdapter.getItem(position);
        showDialog(post.pid);
        return true;
    }

    private void showDialog(final long postId) {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMessage(getString(R.string.post_delete_tip))
                .setPositiveButton(getString(R.string.confirm), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deletePost(postId);
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.cancel), null);
        dialog.show();
    }

    /**
     * Deletes a post on the server and, on errNo 0, removes it from the adapter by id so the list
     * changes without a reload. Unlike join and quit, an empty body here shows the failure toast.
     */
    private void deletePost(final long postId) {
        if (mProgress == null) {
            mProgress = new ProgressingDialog(this);
        }
        mProgress.setMessage(getString(R.string.delete_pending));
        mProgress.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        params.put("pid", String.valueOf(postId));
        NetworkRequest.post("https://api.circles.example/circle/v1/postdelete", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject jObj = new JSONObject(response);
                                int code = jObj.optInt("errNo", -1);
                                if (code == 0) {
                                    updateListAdapter(postId);
                                    Utils.showToast(CircleDetailsActivity.this, R.string.post_delete_success);
                                } else {
                                    String tips = jObj.optString("errstr", getString(R.string.post_delete_fail));
                                    Utils.showToast(CircleDetailsActivity.this, tips);
                                }
                            } catch (JSONException e) {
                                Utils.showToast(CircleDetailsActivity.this, R.string.post_delete_fail);
                            }
                        } else {
                            Utils.showToast(CircleDetailsActivity.this, R.string.post_delete_fail);
                        }
                        mProgress.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mProgress.dismiss();
                        Utils.showToast(CircleDetailsActivity.this, R.string.post_delete_fail);
                    }
                });
    }

    private void updateListAdapter(long pid) {
        mPostListAdapter.removePostById(pid);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page when scrolling stops with the last post row in view and nothing is
        // loading. Example: 10 posts plus the footer, with first visible 5 and 6 rows visible,
        // gives mLastItemIndex 9, which equals count - 1, so mPage goes from 0 to 10.
        if (scrollState == SCROLL_STATE_IDLE
                && mLastItemIndex == mPostListAdapter.getCount() - 1
                && !mIsDataLoading) {
            mPage += PAGE_SIZE;
            request();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // extra -1 skips the footer view
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
    }
    /**
     * Opens the circle's info screen with the same circle id; being public with a View argument,
     * it can be bound as a layout click handler.
     */
    public void startCircleInfo(View v) {
        Intent intent = new Intent(this, CircleInfoActivity.class);
        intent.putExtra("circle_id", mCircleId);
        startActivity(intent);
    }
}
