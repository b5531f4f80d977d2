/*
 * Shows one post and its paged replies, loaded from a post-info endpoint into a list whose
 * non-selectable header shows the author, title, content and pictures. onCreate reads the post id
 * and optional message id from the extras and starts the first request. Every request is answered
 * by onResponse or onErrorResponse, which rebuild the header, append replies and clear the loading
 * flags. mOffset, hasMore, mIsDataLoading and mLastItemIndex are shared between the scroll
 * callbacks and the network callbacks, so a next page is requested only while no request is
 * running. Swiping down or returning from the reply editor clears the adapter and reloads from
 * offset 0. The header's follow button and the share action send or use data from the most recent
 * response.
 */
package com.taltatia.ddoctor.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.adapter.TzDetailsListAdapter;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.DataReply;
import com.taltatia.ddoctor.model.PostDetailBean;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.ImageClickedListener;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.taltatia.ddoctor.view.ShareDialog;
import com.taltatia.ddoctor.view.ShareOption;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TzDetailActivity extends BaseActivity implements Response.Listener<PostDetailBean>,
        Response.ErrorListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener,
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * Number of replies asked for per request, and the step by which mOffset grows for each
     * further page.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Pictures are sized so that three fit side by side across the screen.
     */
    private static final int MAX_IMAGE_COUNT = 3;
    /**
     * Request code for opening a single reply; onActivityResult does not act on it, so returning
     * from a reply does not reload.
     */
    private static final int REQUEST_CODE_REPLY = 100;
    private LinearLayout mInvitelayout;
    private TzDetailsListAdapter mListAdapter;
    private View mHeaderView;
    private ImageClickedListener mImageClickListener;
    /**
     * Sent as "pid" on every request. It stays 0 if the activity was started without extras.
     */
    private long mPostId;
    /**
     * Index of the first reply to fetch: 0, then 10, 20 and so on as pages load.
     */
    private int mOffset = 0;
    /**
     * -1 means no "mid" is sent. Bundle.getLong returns 0 for a missing key, so -1 is kept only
     * when there are no extras at all.
     */
    private long mMId = -1;
    /**
     * Adapter position of the last visible row, updated in onScroll and compared with the adapter
     * count to detect the bottom of the list.
     */
    private int mLastItemIndex;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * True from request() until either callback runs. It stops scrolling from starting a second
     * page request while one is pending.
     */
    private boolean mIsDataLoading = false;
    private ImageView mInviteline;
    private PostDetailBean.DataUser user;
    private PostDetailBean.DataPost post;
    /**
     * Copied from each response; decides whether reaching the bottom loads another page or shows a
     * toast.
     */
    private boolean hasMore = false;
    private RelativeLayout footerview;
    private Button follow;
    private TextView footerviewTxt;
    /**
     * 1 means the current user follows the post, 0 means not; the follow button's click and its
     * request callbacks read and flip it.
     */
    private int hasfollowed;
    /**
     * Post from the latest response. The add-reply action reads its uid and title, so it is null
     * until a response with a post arrives.
     */
    private PostDetailBean.DataPost datapost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tz_detail);
        // Sets the right-hand title action; its clicks arrive in onRightViewClicked.
        this.setRightViewText("分享");
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mPostId = bundle.getLong("post_id");
            mMId = bundle.getLong("msg_id");
        }
        mInvitelayout = (LinearLayout)findViewById(R.id.invite_layout);
        mInviteline = (ImageView)findViewById(R.id.post_line_right);
        mInvitelayout.findViewById(R.id.icon_invite_reply).setOnClickListener(this);
        mInvitelayout.findViewById(R.id.icon_add_reply).setOnClickListener(this);
        mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_fresh_layout);
        mRefreshLayout.setColorScheme(R.color.main_color, R.color.color2,
                R.color.color3, R.color.color4);
        mRefreshLayout.setOnRefreshListener(this);
        mImageClickListener = new ImageClickedListener(TzDetailActivity.this);
        // Layout parameters are set by hand because the header is inflated without a parent.
        mHeaderView = mInflater.inflate(R.layout.list_item_tzheader, null);
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));

        // Footer is inflated and shown while a page loads, but it is never added to the list here.
        footerview = (RelativeLayout)LayoutInflater.from(TzDetailActivity.this).inflate(R.layout.item_footer_view, null);
        footerviewTxt = (TextView)footerview.findViewById(R.id.txtData);
        footerviewTxt.setText("正在加载...");
        footerview.setVisibility(View.INVISIBLE);

        mListAdapter = new TzDetailsListAdapter(TzDetailActivity.this);
        ListView listView = (ListView)findViewById(R.id.tz_detail_list);
        // The header is added before setAdapter and marked not selectable, so it takes position 0
        // and does not trigger onItemClick.
        listView.addHeaderView(mHeaderView, null, false);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(this);
        // The loading view stays until the first response or error hides it.
        showLoadingView();
        request();
    }

    /**
     * Sharing needs a login. A logged-out user is sent to login instead. A logged-in user gets a
     * dialog only after a response has set post, with the post id in the share link.
     */
    @Override
    public void onRightViewClicked(View view) {
        if (!Config.isLogin(TzDetailActivity.this)) {
            Utils.showToast(TzDetailActivity.this,R.string.login_guide_tip);
            Intent loginIntent = new Intent(TzDetailActivity.this, LoginActivity.class);
            startActivityForResult(loginIntent,10010);
            return;
        }
        if (post != null){
            ShareOption option = new ShareOption();
            option.title = getString(R.string.post_share_title);
            option.description = post.title + "_宠物医生";
            option.url = "http://vetapp.example/tiezi/share?pid="+post.pid;
            ShareDialog dialog = new ShareDialog(TzDetailActivity.this, option);
            dialog.show();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupHeaderView(PostDetailBean.PostDetailData data) {
        if (data == null) {
            return;
        }
        user = data.user;
        post = data.post;
        setTitle(post.reply_num + "个回复");
        ImageLoader imageLoader = NetworkRequest.getImageLoader();
        CircleImageView iconView = (CircleImageView)mHeaderView.findViewById(R.id.user_icon);
        String icon = user.avatar;
        if (!TextUtils.isEmpty(icon)) {
            icon = Utils.getThumbImageUrl(icon);
            imageLoader.get(icon, ImageLoader.getImageListener(iconView,
                    R.drawable.ic_gdf_gray_small, R.drawable.ic_gdf_gray_small));
        }
        // The avatar carries the post as its tag so usericonOnClickListener can read the author id
        // and anonymity flag.
        iconView.setTag(post);
        iconView.setOnClickListener(usericonOnClickListener);
        TextView informationText = (TextView)mHeaderView.findViewById(R.id.address_label);
        // Only an exact empty position string shows the placeholder text.
        if("".equals(user.position)){
            informationText.setText(R.string.address_empty);
        } else {
            informationText.setText(user.position);
        }
        informationText.setVisibility(View.VISIBLE);
        TextView nameText = (TextView)mHeaderView.findViewById(R.id.user_name);
        nameText.setText(user.name);
        // 9999 and values of 0 or below show the not-added text. A positive code whose name comes
        // back empty leaves the label unchanged.
        if (user.family != 9999 && user.family > 0) {
            String family = Config.getDogTypeName(user.family);
            if (!TextUtils.isEmpty(family)) {
                TextView familyText = (TextView) mHeaderView.findViewById(R.id.dog_type);
                familyText.setText(family);
            }
        }else {
            TextView familyText = (TextView) mHeaderView.findViewById(R.id.dog_type);
            familyText.setText(R.string.dog_not_added);
        }
        TextView detailText = (TextView)mHeaderView.findViewById(R.id.title_text);
        detailText.setText(setPostText(post));

        TextView contentText = (TextView)mHeaderView.findViewById(R.id.content_text);
        // Header content is shown in full: no line limit and no ellipsis.
        contentText.setMaxLines(Integer.MAX_VALUE);
        contentText.setEllipsize(null);
        contentText.setText(post.content);
        RelativeLayout imageLayout = (RelativeLayout)mHeaderView.findViewById(R.id.image_layout);
        List<String> urls = post.pics;
        if (urls != null && urls.size() > 0) {
            LinearLayout view = (LinearLayout)mHeaderView.findViewById(R.id.dog_pic_container);
            // Old pictures are removed first because this method runs again on every page and
            // refresh.
            view.removeAllViews();
            int length = urls.size();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            float density = dm.density;
            int screenWidth = dm.widthPixels;
            // 44 dp of horizontal space is kept back and the rest is split three ways. For
            // example, a 1080 px wide screen at density 3 reserves 132 px, so each picture is
            // (1080 - 132) / 3 = 316 px square.
            int width = (int)((screenWidth - (float) 44 * density) * 1.0f / MAX_IMAGE_COUNT);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
            params.rightMargin = dp2px(4);
            for (int i = 0; i < length; i++) {
                String url = urls.get(i);
                NetworkImageView urlImage = new NetworkImageView(this);
                urlImage.setImageUrl(Utils.getThumbImageUrl(url) ,imageLoader);
                urlImage.setErrorImageResId(R.drawable.error_pic);
                urlImage.setDefaultImageResId(R.drawable.error_pic);
                // Each picture carries its own url and the whole url list as tags; the shared
                // click listener receives the tapped view with both.
                urlImage.setTag(url);
                urlImage.setTag(R.id.image_list_tag, urls);
                urlImage.setOnClickListener(mImageClickListener);
                view.addView(urlImage, params);
            }
            imageLayout.setVisibility(View.VISIBLE);
        } else {
            imageLayout.setVisibility(View.GONE);
        }
        TextView updateTimeText = (TextView)mHeaderView.findViewById(R.id.update_time);
        updateTimeText.setText(post.reply_num + "回复");
        TextView answerCountText = (TextView)mHeaderView.findViewById(R.id.answer_count);
        answerCountText.setText(post.see_num + "看过");
        follow = (Button)mHeaderView.findViewById(R.id.btn_follow);
        // The server's follow state seeds hasfollowed, which onClick uses to choose between adding
        // and removing.
        hasfollowed = data.hasfollow;
        if(hasfollowed ==1){
            follow.setText(getResources().getString(R.string.cancel_collection));
            follow.setBackground(getResources().getDrawable(R.drawable.post_cancelfollow_bkg));
        } else{
            follow.setText(getResources().getString(R.string.add_post_follow));
            follow.setBackground(getResources().getDrawable(R.drawable.post_addfollow_bkg));
        }
        // The whole response data is the tag so the follow requests can read the post id from it.
        follow.setTag(data);
        follow.setOnClickListener(this);
    }

    /**
     * Requests the page starting at mOffset with PAGE_SIZE replies. The same listeners handle the
     * first load, refreshes and later pages.
     */
    private void request() {
        mIsDataLoading = true;
        String url = "https://app.vetapp.example/post/v1/postinfo";
        Map<String, String> params = new HashMap<String, String>();
        params.put("pid", String.valueOf(mPostId));
        if (mMId != -1) {
            params.put("mid", String.valueOf(mMId));
        }
        params.put("DUID", Config.getUserToken(this));
        params.put("offset", String.valueOf(mOffset));
        params.put("limit", String.valueOf(PAGE_SIZE));
        NetworkRequest.post(url, params, PostDetailBean.class, this, this);
    }

    @Override
    public void onRefresh() {
        mRefreshLayout.setRefreshing(true);
        mListAdapter.clearData();
        mOffset = 0;
        request();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 1 is skipped. Other rows map to adapter index position - 2, so position 2 opens
        // adapter item 0.
        if (position != 1) {
            DataReply data = mListAdapter.getItem(position - 2);
            Intent intent = new Intent(this, TzReplyDetailActivity.class);
            intent.putExtra("reply_id", data.rid);
            startActivityForResult(intent, REQUEST_CODE_REPLY);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoadingView();
        footerview.setVisibility(View.INVISIBLE);
        mRefreshLayout.setRefreshing(false);
        mIsDataLoading = false;
    }

    @Override
    public void onResponse(PostDetailBean response) {
        if (response != null && response.data != null) {
            PostDetailBean.PostDetailData postData = response.data;
            List<DataReply> list = null;
            if (postData != null) {
                setupHeaderView(postData);
                hasMore = postData.hasMore;
            }
            list = postData.replys;
            datapost = postData.post;
            // An empty page only restyles the invite line, so the list keeps any replies already
            // loaded.
            if (list != null && list.size() > 0) {
                mListAdapter.addData(list);
            } else {
                mInviteline.setBackgroundResource(R.drawable.line_all);
            }
            // The post is handed to the adapter on every page, not only the first.
            if (datapost != null) {
                mListAdapter.addPostData(datapost);
            }
        }
        hideLoadingView();
        mRefreshLayout.setRefreshing(false);
        mIsDataLoading = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only 106, the code used when opening the reply editor, reloads the post from offset 0
        // after it closes.
        if(requestCode == 106){
            mListAdapter.clearData();
            mOffset = 0;
            request();
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A page is requested only when scrolling has stopped, no request is pending and the last
        // visible row is the last row. With the header at position 0 and, for example, 10 adapter
        // rows, the last row's position is 10, which equals getCount().
        if (scrollState == SCROLL_STATE_IDLE && !mIsDataLoading && mLastItemIndex == mListAdapter.getCount()) {
            if (hasMore) {
                // The offset grows before the request, so with PAGE_SIZE 10 the second page asks
                // for offset 10.
                mOffset += PAGE_SIZE;
                footerview.setVisibility(View.VISIBLE);
                request();
            } else {
                Utils.showToast(this, R.string.no_more_content);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Records the position of the last visible row; onScrollStateChanged compares it with the
        // adapter count.
        mLastItemIndex = firstVisibleItem + visibleItemCount - 1;
        // The invite and reply bar appears only once the first list row is off the top of the
        // screen.
        if(firstVisibleItem >= 1){
           mInvitelayout.setVisibility(View.VISIBLE);
        } else{
            mInvitelayout.setVisibility(View.GONE);
        }
    }
    /**
     * Builds the title, with a badge image over the first two characters for post types 1, 2 and
     * 3. Type 0 gets the plain title; any other type keeps the three leading spaces and gets no
     * badge.
     */
    private SpannableString setPostText(PostDetailBean.DataPost postdata){

        // leading spaces leave room for the post-type badge image
        SpannableString spanStr=new SpannableString("   "+postdata.title);
        if(postdata.post_type==0){
            spanStr=new SpannableString(postdata.title);
        }
        else if (postdata.post_type==1){

            ImageSpan span_r = new ImageSpan(this,R.drawable.icon_re);
            spanStr.setSpan(span_r, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }else if(postdata.post_type==2){

            ImageSpan span_j = new ImageSpan(this,R.drawable.icon_jing);
            spanStr.setSpan(span_j, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }else if(postdata.post_type==3){

            ImageSpan span_d = new ImageSpan(this,R.drawable.icon_ding);
            spanStr.setSpan(span_d, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return spanStr;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_invite_reply:
                Intent intent = new Intent(this,MyfriendlistActivity.class);
                intent.putExtra("pid",mPostId);
                startActivity(intent);
                break;
            case R.id.icon_add_reply:
               // The reply editor gets the post owner id and title from datapost, so this branch
               // needs a response to have arrived first.
               Bundle bundle = new Bundle();
               bundle.putLong("post_user_id", datapost.uid);
               bundle.putString("post_title", datapost.title);
               bundle.putLong("post_id", mPostId);
               Intent postintent = new Intent(TzDetailActivity.this, EditReplyPostActivity.class);
               postintent.putExtras(bundle);
               // Started with code 106 so that onActivityResult reloads the replies when the
               // editor closes.
               startActivityForResult(postintent, 106);
                break;
            case R.id.btn_follow:
                PostDetailBean.PostDetailData postdt = (PostDetailBean.PostDetailData) v.getTag();
                // The stored follow state, not the button text, chooses the request. A value other
                // than 0 or 1 does nothing.
                if (hasfollowed ==0) {
                    requestAddFollow(postdt);
                } else if (hasfollowed ==1) {
                    requestDelFollow(postdt);
                }
                break;
        }
    }
    /**
     * Sends type "0" for the post in the given data. Without a login it opens the login screen
     * instead, with no result handling. On errNo 0 it resets the button and hasfollowed to the
     * not-followed state; any other errNo shows the server's errstr.
     */
    public void requestDelFollow(PostDetailBean.PostDetailData postdata){
        if (!Config.isLogin(this)) {
            Intent intent = new Intent();
            Utils.showToast(this, R.string.login_guide_tip);
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            return;
        }
        String url = "https://app.vetapp.example/post/v1/followpost";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pid", "" + postdata.post.pid);
        params.put("type","0");
        params.put("DUID", Config.getUserToken(this));

        NetworkRequest.post(url, params, new Response.Listener<String>() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorNo = jsonObject.getInt("errNo");
                    String errstr = jsonObject.getString("errstr");
                    if (errorNo == 0) {
                       hasfollowed=0;
                        follow.setBackground(getResources().getDrawable(R.drawable.post_addfollow_bkg));
                        follow.setText(getResources().getString(R.string.add_post_follow));
                    } else {
                        Utils.showToast(TzDetailActivity.this,errstr);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON, or lacks errNo or errstr, leaves the button and
                    // flag unchanged and shows a toast.
                    Utils.showToast(TzDetailActivity.this,"服务器数据返回解析错误");
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(TzDetailActivity.this, "解析出错");
            }
        });
    }
    /**
     * Works like requestDelFollow but sends type "1", and on errNo 0 moves the button and
     * hasfollowed to the followed state.
     */
    public void requestAddFollow(PostDetailBean.PostDetailData postdata){
        if (!Config.isLogin(this)) {
            Intent intent = new Intent();
            Utils.showToast(this, R.string.login_guide_tip);
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            return;
        }
        String url = "https://app.vetapp.example/post/v1/followpost";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pid", "" + postdata.post.pid);
        params.put("type","1");
        params.put("DUID", Config.getUserToken(this));

        NetworkRequest.post(url, params, new Response.Listener<String>() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int errorNo = jsonObject.getInt("errNo");
                    String errstr = jsonObject.getString("errstr");
                    if (errorNo == 0) {
                        follow.setBackground(getResources().getDrawable(R.drawable.post_cancelfollow_bkg));
                        follow.setText(getResources().getString(R.string.cancel_collection));
                        hasfollowed=1;
                    } else {
                        Utils.showToast(TzDetailActivity.this,errstr);
                    }
                } catch (JSONException e) {
                    Utils.showToast(TzDetailActivity.this,"服务器数据返回解析错误");
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utils.showToast(TzDetailActivity.this, "解析出错");
            }
        });
    }

    /**
     * Opens the author's profile from the avatar. Nothing happens when the author is the logged-in
     * user or the post has anonymity 1, so anonymous authors cannot be opened from here.
     */
    private final View.OnClickListener usericonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent it = new Intent();
            PostDetailBean.DataPost postdata = (PostDetailBean.DataPost)view.getTag();
            if(postdata.uid != Config.getUserId(TzDetailActivity.this) && postdata.anonymity!=1){
                it.putExtra("seeuid",postdata.uid);
                it.setClass(TzDetailActivity.this, UserInfoActivity.class);
                startActivity(it);
            }
        }
    };
}
