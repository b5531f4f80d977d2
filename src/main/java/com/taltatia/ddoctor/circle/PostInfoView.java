/*
 * Fills a vertical post header from a PostItem: avatar, name, breed label with a sex icon, circle
 * name, time, reply count, and a WebView that shows the title and body through an HTML template
 * read from assets. setData must run before any click, because it stores the poster id, name, post
 * id and image URLs that the click handlers later put into intents. The avatar and the call-doctor
 * button share onClick and are told apart by integer tags, while the circle name has its own
 * listener. The view is passed to the page's script bridge as its callback, and onImageClicked
 * opens ImageActivity.
 */
package com.taltatia.ddoctor.circle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.PostItem;
import com.taltatia.ddoctor.question.QuestionActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PostInfoView extends LinearLayout implements View.OnClickListener, JSCallback {
    /**
     * Tag values set on the clickable views in setData so the shared onClick can tell them apart;
     * they must stay distinct.
     */
    private static final int TAG_CALL_DOCTOR = 101;
    private static final int TAG_AVATER_VIEW = 102;

    private float mDensity;
    private long mPostId;
    private long mToUid;
    private String mUserName;
    private ArrayList<String> mImageList;
    private ImageLoader mImageLoader;

    public PostInfoView(Context context) {
        this(context, null);
    }

    public PostInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates the layout into this view itself and caches the density that dp2px needs.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.post_info_layout, this);
        mDensity = getResources().getDisplayMetrics().density;
        setOrientation(LinearLayout.VERTICAL);
        mImageLoader = NetworkRequest.getImageLoader();
    }

    public void setData(final PostItem postItem) {
        mToUid = postItem.uid;
        mUserName = postItem.name;
        mPostId = postItem.pid;
        // mImageList stays null when the post has no pictures; onImageClicked then falls back to
        // the single tapped image.
        if (postItem.pics != null && postItem.pics.size() > 0) {
            mImageList = new ArrayList<String>();
            for (String pid : postItem.pics) {
                // Each stored picture id is turned into a full image URL here, so the list handed
                // to ImageActivity already holds URLs.
                mImageList.add(Utils.getImageUrl(pid));
            }
        }
        NetworkImageView imageView = (NetworkImageView) findViewById(R.id.image_view);
        imageView.setTag(TAG_AVATER_VIEW);
        imageView.setImageUrl(Utils.getThumbImageUrl(postItem.avatar), mImageLoader);
        imageView.setDefaultImageResId(R.drawable.ic_post_picture);
        imageView.setErrorImageResId(R.drawable.ic_post_picture);
        imageView.setOnClickListener(this);

        TextView textView = (TextView) findViewById(R.id.label_name);
        textView.setText(postItem.name);
        TextView label = (TextView) findViewById(R.id.label_type);
        String type = Config.getDogTypeName(postItem.family);
        if (TextUtils.isEmpty(type))
            type = "未知狗狗";
        label.setCompoundDrawablePadding(dp2px(6));
        label.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                postItem.sex == 2 ? R.drawable.girl : R.drawable.boy, 0);
        label.setText(type);
        TextView circleText = (TextView) findViewById(R.id.label_circle_name);
        circleText.setText(postItem.circleName);
        circleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = new Intent(context, CircleDetailsActivity.class);
                intent.putExtra("circle_id", postItem.cid);
                context.startActivity(intent);
                MobclickAgent.onEvent(context,"event_quandetail_enterquan");
            }
        });
        renderPage(getContext(), postItem.title, postItem.content);
        TextView timeLabel = (TextView) findViewById(R.id.label_time);
        timeLabel.setText(Utils.timeSinceNow(getContext(), postItem.updateTime));
        TextView replyLabel = (TextView) findViewById(R.id.label_reply_nums);
        replyLabel.setText(getResources().getString(R.string.reply_nums, postItem.replyNum));
        Button button = (Button) findViewById(R.id.btn_call_doctor);
        button.setTag(TAG_CALL_DOCTOR);
        button.setOnClickListener(this);
    }

    private void renderPage(Context context, String title, String content) {
        String data = Utils.readFromAssets(context, "dog.html");
        // The title is HTML-escaped so it shows as plain text, while the content is substituted as
        // markup into the template placeholders.
        data = data.replace("{TITLE}", TextUtils.htmlEncode(title)).replace("{CONTENT}",
                content);
        WebView webView = (WebView) findViewById(R.id.post_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes a bridge to page scripts under the name U148, built with this view so image taps
        // in the page can reach onImageClicked.
        webView.addJavascriptInterface(new JavaScriptBridge(this), "U148");
        webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
    }

    @Override
    public void onClick(View v) {
        // The tag was set as an Integer in setData and is unboxed here to compare with the
        // constants.
        int tag = (Integer) v.getTag();
        Context context = getContext();
        if (TAG_CALL_DOCTOR == tag) {
            MobclickAgent.onEvent(context, "event_quandetail_calldoctor");
            Intent intent = new Intent(context, QuestionActivity.class);
            intent.putExtra("post_id", mPostId);
            ((Activity) context).startActivityForResult(intent, PostDetailsActivity.REQUEST_CODE_QUESTION);
        }
        if (TAG_AVATER_VIEW == tag) {
            Bundle bundle = new Bundle();
            bundle.putLong("to_user_id", mToUid);
            bundle.putString("user_name", mUserName);
            Intent intent = new Intent(context, UserPageActivity.class);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }

    @Override
    public void onImageClicked(String imgsrc) {
        ArrayList<String> images = new ArrayList<String>();
        // Prefers the post's full picture list so the viewer can page through all images;
        // otherwise shows only the tapped one.
        if (mImageList != null && mImageList.size() > 0)
            images.addAll(mImageList);
        else
            images.add(imgsrc);
        Intent intent = new Intent(getContext(), ImageActivity.class);
        intent.putExtra("imgsrc", imgsrc);
        intent.putStringArrayListExtra("images", images);
        getContext().startActivity(intent);
    }

    private int dp2px(int dp) {
        // Adds 0.5 before truncating to round to the nearest pixel, e.g. 6 dp at density 2.75
        // gives 16.5 + 0.5 = 17 px.
        return (int) (dp * mDensity + 0.5f);
    }
}
