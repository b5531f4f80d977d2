/*
 * Shows the details of one reply: onCreate reads the reply and message ids from the intent, binds
 * every view into a holder, and calls request. onResponse fills both the inline user bar and its
 * pinned copy, tags the avatars and action layouts with the loaded data, and sets the agree,
 * no-use and favorite flags from the server's answer. onScroll shows or hides the pinned bar
 * against a height captured in onWindowFocusChanged. onClick needs a logged-in user and the tag
 * that onResponse sets; it updates the views at once, then posts a change with "type" and "data"
 * fields and passes no response listener.
 */
package com.taltatia.ddoctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.login.LoginActivity;
import com.taltatia.ddoctor.model.DataReply;
import com.taltatia.ddoctor.model.PostReplyInfoBean;
import com.taltatia.ddoctor.user.UserInfoActivity;
import com.taltatia.ddoctor.utils.ImageClickedListener;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.CircleImageView;
import com.taltatia.ddoctor.view.widget.MyScrollView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TzReplyDetailActivity extends BaseActivity implements
        MyScrollView.OnScrollListener, View.OnClickListener,
        Response.Listener<PostReplyInfoBean>, Response.ErrorListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static WindowManager.LayoutParams suspendLayoutParams;
    private static View suspendView;
    private WindowManager mWindowManager;
    private ViewHolder holder;
    /**
     * userLayoutTop holds the post title's height and is the scroll threshold for the pinned bar;
     * both values stay 0 until the window first gains focus.
     */
    private int mTitltH, userLayoutTop;
    private RelativeLayout mTitle, mUserLayout, mUserLayout1;
    /**
     * rid and mMid default to -1 when the intent lacks them; pid and ruid come from the response
     * and are passed on to the comment list.
     */
    private long mMid, rid, pid, ruid;
    private MyScrollView myScrollView;
    private Animation animation;
    /**
     * These flags mirror the server's state for this user. onResponse sets them, and a click sets
     * them to true, so each agree or no-use request is sent at most once per load. iffavorite
     * holds 0 or 1 and flips on each click.
     */
    private boolean ifagreen = false;
    private boolean ifnouse = false;
    private int iffavorite;
    private LinearLayout imageLayout;
    private ImageLoader mImageLoader;

    /**
     * Opens a profile only after onResponse has tagged the avatar with the reply, only if the
     * reply is not anonymous (anonymity != 1), and only if its author is not the current user;
     * otherwise the click does nothing.
     */
    private final View.OnClickListener usericonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent it = new Intent();
            DataReply post = (DataReply) v.getTag();
            if (post != null && post.anonymity != 1
                    && post.uid != Config.getUserId(TzReplyDetailActivity.this)) {
                it.putExtra("seeuid", post.uid);
                it.setClass(TzReplyDetailActivity.this, UserInfoActivity.class);
                startActivity(it);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tz_replydetail);

        holder = new ViewHolder();
        animation = AnimationUtils.loadAnimation(this, R.anim.add_one);
        setTitle("回复详情");
        mImageLoader = NetworkRequest.getImageLoader();

        Intent intent = getIntent();
        if (intent != null) {
            // When "msg_id" is absent, mMid stays -1 and request leaves out the "mid" parameter.
            rid = intent.getLongExtra("reply_id", -1);
            mMid = intent.getLongExtra("msg_id", -1);
        }
        mTitle = (RelativeLayout) findViewById(R.id.title_bar_layout);
        myScrollView = (MyScrollView) findViewById(R.id.scrollView);

        mUserLayout = (RelativeLayout) findViewById(R.id.tz_detail_user_layout);
        mUserLayout1 = (RelativeLayout) findViewById(R.id.tz_detail_user_layout1);

        holder.postTitle = (TextView) findViewById(R.id.tz_detail_question);
        // Activity-level findViewById returns the first view with the id in the hierarchy, so the
        // plain fields resolve to the inline bar only if it comes before mUserLayout1; the "1"
        // fields search inside mUserLayout1 directly.
        holder.nameText = (TextView) findViewById(R.id.user_name);
        holder.nameText1 = (TextView) mUserLayout1.findViewById(R.id.user_name);

        holder.imageViewUser = (CircleImageView) findViewById(R.id.user_icon);
        holder.imageViewUser1 = (CircleImageView) mUserLayout1
                .findViewById(R.id.user_icon);

        holder.addanimText = (TextView) findViewById(R.id.add_animation);
        holder.addanimText1 = (TextView) mUserLayout1
                .findViewById(R.id.add_animation);
        holder.addressText = (TextView) findViewById(R.id.address_label);
        holder.addressText1 = (TextView) mUserLayout1
                .findViewById(R.id.address_label);
        holder.dogTypeText = (TextView) findViewById(R.id.dog_type);
        holder.dogTypeText1 = (TextView) mUserLayout1.findViewById(R.id.dog_type);
        holder.contentText = (TextView) findViewById(R.id.reply_detail_context);

        // The agree views are looked up inside each bar on purpose, because both bars reuse the
        // same ids.
        holder.agreeNum = (TextView) mUserLayout.findViewById(R.id.tz_detail_zan);
        holder.agreeNum1 = (TextView) mUserLayout1.findViewById(R.id.tz_detail_zan);
        holder.agreelayout = (LinearLayout) mUserLayout.findViewById(R.id.tz_detail_zanlayout);
        holder.agreelayout1 = (LinearLayout) mUserLayout1.findViewById(R.id.tz_detail_zanlayout);
        holder.agreeView = (ImageView) holder.agreelayout.findViewById(R.id.icon_addzan_view);
        holder.agreeView1 = (ImageView) holder.agreelayout1.findViewById(R.id.icon_addzan_view);

        holder.noUselaytout = (LinearLayout) findViewById(R.id.tz_replydetail_wuyonglayout);
        holder.mFavoritelayout = (LinearLayout) findViewById(R.id.tz_replydetail_shoucanglayout);
        holder.mCommentlayout = (LinearLayout) findViewById(R.id.tz_replydetail_pinglunlayout);
        holder.noUseNum = (TextView) findViewById(R.id.tz_replydetail_wuyong);
        holder.favoriteNum = (TextView) findViewById(R.id.tz_replydetail_shoucang);
        holder.commentNum = (TextView) findViewById(R.id.tz_replydetail_pinglun);
        holder.noUseView = (ImageView) findViewById(R.id.tz_replydetail_wuyongview);
        holder.favoriteView = (ImageView) findViewById(R.id.tz_replydetail_shoucangview);

        imageLayout = (LinearLayout) findViewById(R.id.image_layout);
        holder.imageViewUser.setOnClickListener(usericonOnClickListener);
        holder.imageViewUser1.setOnClickListener(usericonOnClickListener);
        holder.agreelayout.setOnClickListener(this);
        holder.agreelayout1.setOnClickListener(this);
        holder.noUselaytout.setOnClickListener(this);
        holder.mFavoritelayout.setOnClickListener(this);
        holder.mCommentlayout.setOnClickListener(this);

        // The scroll listener is registered before any data arrives; until focus sets
        // userLayoutTop, a threshold of 0 shows the pinned bar at scrollY 0.
        myScrollView.setOnScrollListener(this);
        request();
    }

    /**
     * Sends the user token, the reply id and, if known, the message id; the response reaches
     * onResponse or onErrorResponse on this activity.
     */
    private void request() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        params.put("rid", String.valueOf(rid));
        if (mMid != -1) {
            params.put("mid", String.valueOf(mMid));
        }
        NetworkRequest.post("https://app.petclinic.example/post/v1/replyinfo", params,
                PostReplyInfoBean.class, this, this);
    }

    /**
     * View heights are only known after layout, so they are read here instead of in onCreate; each
     * regained focus reads them again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            mTitltH = mTitle.getHeight();
            userLayoutTop = holder.postTitle.getHeight();
        }
    }

    /**
     * The first branch includes equality, so the else branch runs only when scrollY is below the
     * threshold. For a 120 px title, scrollY 119 hides the pinned bar and scrollY 120 shows it.
     */
    @Override
    public void onScroll(int scrollY) {
        // show the pinned copy of the user bar once the title has scrolled out of view
        if (scrollY >= userLayoutTop) {
            mUserLayout1.setVisibility(View.VISIBLE);
        } else if (scrollY <= userLayoutTop) {
            mUserLayout1.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollDown() {

    }

    @Override
    public void onScrollUp() {

    }

    /**
     * Every action, including opening comments, first checks login; a logged-out user gets a toast
     * and the login screen and sends nothing.
     */
    @Override
    public void onClick(View v) {
        if (!Config.isLogin(this)) {
            Utils.showToast(this, R.string.login_guide_tip);
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("DUID", Config.getUserToken(this));
            params.put("rid", "" + rid);
            Object mTag = v.getTag();
            // The tag is set only in onResponse, so clicks made before the data loads find null
            // and do nothing.
            PostReplyInfoBean.PostReplyData postReplyData = (PostReplyInfoBean.PostReplyData) mTag;
            if (postReplyData != null) {
                DataReply replydata = postReplyData.reply;
                switch (v.getId()) {
                    case R.id.tz_detail_zanlayout:
                        // 赞一个
                        if (!ifagreen) {
                            holder.agreeView.setImageResource(R.drawable.icon_addzan2);
                            holder.agreeView1.setImageResource(R.drawable.icon_addzan2);
                            // The shown count is the loaded agree_num plus one (5 becomes 6); the
                            // bean is not updated.
                            holder.agreeNum.setText(String.valueOf(replydata.agree_num + 1));
                            holder.agreeNum1.setText(String.valueOf(replydata.agree_num + 1));
                            holder.agreeNum.setTextColor(getResources().getColor(R.color.blue));
                            holder.agreeNum1.setTextColor(getResources().getColor(R.color.blue));
                            params.put("type", "agree_num");
                            params.put("data", "1");
                            NetworkRequest.post("https://app.petclinic.example/post/v1/upreplyinfo", params, null, null);
                            ifagreen = true;

                            // Plays the "+1" animation on whichever bar the user can see: the
                            // inline one when the pinned copy is gone, otherwise the pinned copy.
                            if (mUserLayout1.getVisibility() == View.GONE) {
                                addAnim();
                            } else {
                                addAnim1();
                            }
                        }
                        break;
                    case R.id.tz_replydetail_wuyonglayout:
                        // 无用

                        if (!ifnouse) {
                            holder.noUseView.setImageResource(R.drawable.icon_wuyong2);
                            // Like agree, this shows the loaded count plus one and keeps the
                            // loaded value unchanged.
                            holder.noUseNum.setText(String.valueOf(replydata.no_use_num + 1) + "然并卵");
                            params.put("type", "no_use_num");
                            params.put("data", "1");
                            NetworkRequest.post("https://app.petclinic.example/post/v1/upreplyinfo", params, null, null);
                            ifnouse = true;
                        }

                        break;
                    case R.id.tz_replydetail_shoucanglayout:
                        // 收藏
                        if (iffavorite == 1) {
                            holder.favoriteView.setImageResource(R.drawable.icon_shoucang);
                            holder.favoriteNum.setText(String.valueOf(replydata.favorite_num) + "收藏");
                            params.put("data", "0");
                            iffavorite = 0;
                        } else {
                            holder.favoriteView.setImageResource(R.drawable.icon_shoucang2);
                            holder.favoriteNum.setText("取消收藏");
                            params.put("data", "1");
                            iffavorite = 1;
                        }
                        params.put("type", "favorite_num");
                        NetworkRequest.post("https://app.petclinic.example/post/v1/upreplyinfo", params, null, null);
                        break;
                    case R.id.tz_replydetail_pinglunlayout:
                        // 评论
                        Intent intent = new Intent(this, ReplyCmmtListActivity.class);
                        // pid and ruid are 0 until a response has been bound; this case is reached
                        // only after binding, because the tag check guards it.
                        intent.putExtra("rid", rid);
                        intent.putExtra("pid", pid);
                        intent.putExtra("ruid", ruid);
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        if (suspendView != null) {
            mWindowManager.removeView(suspendView);
            suspendView = null;
        }
        super.onPause();
    }

    /**
     * Each field ending in "1" is the twin of the plain field inside the pinned user bar, and the
     * two are always written together.
     */
    private static final class ViewHolder {
        public TextView nameText1;
        public TextView addanimText;
        public TextView addanimText1;
        private ImageView noUseView;
        private ImageView favoriteView;
        private ImageView agreeView;
        private ImageView agreeView1;
        private LinearLayout agreelayout;
        private LinearLayout agreelayout1;
        public TextView dogTypeText1;
        public TextView dogTypeText;
        public TextView addressText1;
        public CircleImageView imageViewUser1;
        public TextView addressText;
        public TextView nameText;
        public CircleImageView imageViewUser;
        private TextView agreeNum1;
        public TextView contentText;
        private TextView agreeNum;
        private LinearLayout mFavoritelayout;
        private LinearLayout noUselaytout;
        private TextView noUseNum;
        private TextView commentNum;
        private TextView favoriteNum;
        private TextView postTitle;
        private LinearLayout mCommentlayout;
    }

    /**
     * Fills the strip with square thumbnails, one per picture id, or hides it when the list is
     * null or empty. Width example: a 1080 px screen at density 3 gives (1080 - 44*3) / 3 = 316 px
     * per image. All children share one LayoutParams with a 7 dp right margin.
     */
    private void setImageLayout(List<String> pics, LinearLayout imageLayout) {
        ImageLoader imageLoader = NetworkRequest.getImageLoader();
        if (pics != null && pics.size() > 0) {
            // Clears earlier thumbnails first, so that binding again does not add duplicates.
            imageLayout.removeAllViews();
            int size = pics.size();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float density = metrics.density;
            int screenWidth = metrics.widthPixels;
            int imageWidth = (int) ((screenWidth - 44 * density) * 1.0f / 3);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageWidth,
                    imageWidth);
            lp.rightMargin = Utils.dp2px(this, 7);
            for (int i = 0; i < size; i++) {
                String pid = pics.get(i);
                NetworkImageView imageView = new NetworkImageView(this);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageUrl(Utils.getThumbImageUrl(pid), imageLoader);
                imageView.setErrorImageResId(R.drawable.error_pic);
                imageView.setDefaultImageResId(R.drawable.error_pic);
                // ImageClickedListener gets the clicked id from the plain tag and the whole list
                // from image_list_tag.
                imageView.setTag(pid);
                imageView.setTag(R.id.image_list_tag, pics);
                imageView.setOnClickListener(new ImageClickedListener(this));
                imageLayout.addView(imageView, lp);
            }
            imageLayout.setVisibility(View.VISIBLE);
        } else {
            imageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * On failure only the loading view is hidden, and the views keep their layout defaults.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        hideLoadingView();
    }

    @Override
    public void onResponse(PostReplyInfoBean response) {
        // Nothing is bound unless the response, its data, the reply and the user are all present.
        if (response != null) {
            if (response.data != null) {
                PostReplyInfoBean.PostReplyData data = response.data;
                if (data != null) {
                    if (data.reply != null
                            && data.user != null) {
                        ruid = data.reply.uid;
                        if (data.user.position != null
                                && !data.user.position.isEmpty()) {
                            holder.addressText.setText(data.user.position);
                            holder.addressText1.setText(data.user.position);
                        } else {
                            holder.addressText.setText("暂无地址");
                            holder.addressText1.setText("暂无地址");
                        }
                        holder.dogTypeText.setText(Config
                                .getDogTypeName(data.user.family));
                        holder.dogTypeText1.setText(Config
                                .getDogTypeName(data.user.family));

                        DataReply replydata = data.reply;
                        pid = replydata.pid;

                        String avatar = replydata.avatar;
                        // The avatar is fetched twice, once for each bar, with the same
                        // placeholder used for loading and for error.
                        mImageLoader.get(Utils.getThumbImageUrl(avatar), ImageLoader
                                .getImageListener(holder.imageViewUser,
                                        R.drawable.ic_gdf_gray_small,
                                        R.drawable.ic_gdf_gray_small));
                        mImageLoader.get(Utils.getThumbImageUrl(avatar), ImageLoader
                                .getImageListener(holder.imageViewUser1,
                                        R.drawable.ic_gdf_gray_small,
                                        R.drawable.ic_gdf_gray_small));
                        holder.imageViewUser.setTag(replydata);
                        holder.imageViewUser1.setTag(replydata);
                        holder.postTitle.setText(setTitleText(replydata));
                        holder.nameText.setText(replydata.name);
                        holder.nameText1.setText(replydata.name);
                        holder.contentText.setText(replydata.content);
                        holder.agreeNum.setText("" + replydata.agree_num);
                        holder.agreeNum1.setText("" + replydata.agree_num);
                        holder.noUseNum.setText(replydata.no_use_num + "然并卵");
                        holder.commentNum.setText(replydata.comment_num + "评论");

                        // onClick casts every action layout's tag back to this data object.
                        holder.agreelayout.setTag(data);
                        holder.agreelayout1.setTag(data);
                        holder.noUselaytout.setTag(data);
                        holder.mFavoritelayout.setTag(data);
                        holder.mCommentlayout.setTag(data);
                        // Passes the reply's picture list straight through; setImageLayout handles
                        // a null list.
                        setImageLayout(data.reply.pics, imageLayout);

                        // Any nonzero ifnouse counts as already marked, so the no-use click will
                        // not send again.
                        if (data.ifnouse == 0) {
                            holder.noUseView.setImageResource(R.drawable.icon_wuyong);
                            ifnouse = false;
                        } else {
                            holder.noUseView.setImageResource(R.drawable.icon_wuyong2);
                            ifnouse = true;
                        }
                        // The label and icon follow the server's favorite flag, and iffavorite is
                        // normalized to 0 or 1 for the toggle in onClick.
                        if (data.iffavorite == 0) {
                            holder.favoriteView.setImageResource(R.drawable.icon_shoucang);
                            holder.favoriteNum.setText(replydata.favorite_num + "收藏");
                            iffavorite = 0;
                        } else {
                            holder.favoriteView.setImageResource(R.drawable.icon_shoucang2);
                            holder.favoriteNum.setText("取消收藏");
                            iffavorite = 1;
                        }
                        // The blue text color is applied only in the agreed branch and is never
                        // reset here, so a later load with ifagree 0 keeps whatever color the text
                        // already has.
                        if (data.ifagree == 0) {
                            holder.agreeView.setImageResource(R.drawable.icon_addzan);
                            holder.agreeView1.setImageResource(R.drawable.icon_addzan);
                            holder.agreeNum.setText(String.valueOf(replydata.agree_num));
                            holder.agreeNum1.setText(String.valueOf(replydata.agree_num));
                            ifagreen = false;
                        } else {
                            holder.agreeView.setImageResource(R.drawable.icon_addzan2);
                            holder.agreeView1.setImageResource(R.drawable.icon_addzan2);
                            holder.agreeNum.setText(String.valueOf(replydata.agree_num));
                            holder.agreeNum1.setText(String.valueOf(replydata.agree_num));
                            holder.agreeNum.setTextColor(getResources().getColor(R.color.blue));
                            holder.agreeNum1.setTextColor(getResources().getColor(R.color.blue));
                            ifagreen = true;
                        }

                    }
                }
            }
        }

    }

    /**
     * Shows the inline "+1" label, plays the shared animation, and hides the label after 1000 ms
     * through a Handler on the calling thread's looper, which is the main thread when called from
     * onClick.
     */
    private void addAnim() {
        holder.addanimText.setVisibility(View.VISIBLE);
        holder.addanimText.startAnimation(animation);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                holder.addanimText.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * The same as addAnim, but on the pinned bar's label.
     */
    private void addAnim1() {
        holder.addanimText1.setVisibility(View.VISIBLE);
        holder.addanimText1.startAnimation(animation);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                holder.addanimText1.setVisibility(View.GONE);
            }
        }, 1000);
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Types 1 to 3 put an icon over the first two of three leading spaces, so one space separates
     * the icon from the title. Type 0 returns the bare title. Any other type keeps the three
     * spaces with no icon. For example, type 2 with the title "Hi" gives "   Hi" with the icon
     * over positions 0 and 1.
     */
    private SpannableString setTitleText(DataReply postdata) {

        SpannableString spanStr;
        spanStr = new SpannableString("   " + postdata.post_title);

        if (postdata.post_type == 0) {
            spanStr = new SpannableString(postdata.post_title);
        } else if (postdata.post_type == 1) {
            ImageSpan spanR = new ImageSpan(this, R.drawable.icon_re);
            spanStr.setSpan(spanR, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else if (postdata.post_type == 2) {
            ImageSpan spanJ = new ImageSpan(this, R.drawable.icon_jing);
            spanStr.setSpan(spanJ, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        } else if (postdata.post_type == 3) {
            ImageSpan spanD = new ImageSpan(this, R.drawable.icon_ding);
            spanStr.setSpan(spanD, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return spanStr;
    }

}
