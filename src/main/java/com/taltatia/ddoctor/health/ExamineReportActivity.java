/*
 * Shows one health examination report, lets the user rate it, write a comment and attach up to
 * three photos, and submits the result. onCreate reads the examine id, wires the title-bar submit
 * button and posts the report request. onResponse builds the hospital poster, the discounted
 * check-item list with its total, the rating/comment block and the photo row. mImageContainer is
 * created only in onResponse, so submitting and adding photos do nothing until a report has
 * loaded. Photo upload runs through the ImageUploadActivity hooks: onUploadSuccess stores an id,
 * setPreview adds a thumbnail tagged with it, and submit joins those tags into the post that
 * handleResult then interprets.
 */
package com.taltatia.ddoctor.health;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.Hospital;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for the report fetch (parsed into CouponDoc), for its errors and for
 * rating changes; the submit post uses anonymous listeners instead.
 */
public class ExamineReportActivity extends ImageUploadActivity
        implements Response.Listener<CouponDoc>, Response.ErrorListener, RatingBar.OnRatingBarChangeListener {
    private LinearLayout mContainer;
    private LinearLayout mImageContainer;
    /**
     * Id from the latest successful image upload; each new thumbnail is tagged with whatever value
     * this holds when setPreview runs.
     */
    private String mPictureId;
    /**
     * Whole-number rating written by onRatingChanged; it stays 0 until the user moves the bar and
     * is then sent as "0.0".
     */
    private float mRating;
    /**
     * Becomes -1 when the intent extras lack examine_id, and is sent both when fetching and when
     * submitting.
     */
    private int mExamineId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);

        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setTitle(R.string.health_report);

        mExamineId = getIntent().getExtras().getInt("examine_id", -1);

        Button button = Utils.generateButton(this, R.string.submit);
        titleView.setRightView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        // Report sections are appended to this container in the order onResponse adds them: items,
        // rating/comment block, then photo row; the poster goes into its own poster_layout.
        mContainer = (LinearLayout) findViewById(R.id.content_container);
        showProgress();
        request();
    }

    /**
     * The reply is parsed into CouponDoc and delivered to onResponse, and failures go to
     * onErrorResponse; both paths hide the progress indicator.
     */
    private void request() {
        showProgress();

        Map<String, String> params = new HashMap<>();
        params.put("examineid", String.valueOf(mExamineId));
        NetworkRequest.post("https://app.petclinic.example/hospital/v2/examineorderbyidget", params, CouponDoc.class,
                this, this);
    }

    /**
     * Adds a full-width picture and, pinned to its bottom, a translucent box with the hospital
     * name in size 15 above the address in size 12.
     */
    private void initPosterLayout(String name, String address) {
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.poster_layout);
        // Keeps a 640:428 aspect ratio at full screen width, e.g. a 1080 px wide screen gives 428
        // * 1080 / 640 = 722.25, truncated to 722 px.
        final int height = (int) (428f * screenWidth / 640f);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.dog_star);
        layout.addView(imageView, params);

        final int padding = dp2px(8);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.leftMargin = dp2px(12);
        params.rightMargin = dp2px(12);

        LinearLayout infoLayout = new LinearLayout(this);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        // An alpha byte of 0x6B is about 42% opacity, so the white box lets the picture show
        // through.
        infoLayout.setBackgroundColor(0x6BFFFFFF);
        infoLayout.setPadding(padding, padding, padding, padding);

        layout.addView(infoLayout, params);

        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView textView = Utils.generateTextView(this, name, getResources().getColor(R.color.main_text_color), 15);
        infoLayout.addView(textView, linearLayoutParams);

        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.topMargin = dp2px(8);
        textView = Utils.generateTextView(this, address, getResources().getColor(R.color.main_text_color), 12);
        infoLayout.addView(textView, linearLayoutParams);
    }

    /**
     * Builds a gray-backed row with a vertical discount label on the left and a white panel on the
     * right listing each item, then a divider and the summed total.
     */
    private void setupItemsLayout(List<CheckItem> checkItems) {
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.topMargin = dp2px(8);
        linearLayoutParams.leftMargin = dp2px(12);
        linearLayoutParams.rightMargin = dp2px(12);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundResource(R.drawable.rect_bg_gray);
        mContainer.addView(layout, linearLayoutParams);

        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TextView label = Utils.generateTextView(this, getString(R.string.discount), 0xFFFFFFFF, 15);
        label.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
        label.setPadding(dp2px(8), 0, dp2px(8), 0);
        layout.addView(label, linearLayoutParams);

        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 1 px margins inside the gray background leave a thin gray border around the white
        // panel.
        linearLayoutParams.setMargins(1, 1, 1, 1);
        LinearLayout view = new LinearLayout(this);
        view.setBackgroundColor(0xFFFFFFFF);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setPadding(dp2px(8), 0, dp2px(8), 0);
        layout.addView(view, linearLayoutParams);

        float totalPrice = 0;
        linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout itemLayout;
        // Items with empty names are skipped and add nothing to the total, e.g. named items priced
        // 30 and 20.5 plus an unnamed 10 produce two rows and a total shown as "50.5".
        for (CheckItem checkItem : checkItems) {
            String name = checkItem.name;
            if (!TextUtils.isEmpty(name)) {
                float price = checkItem.price;
                totalPrice += price;
                itemLayout = getCheckItemView(checkItem.name, price);
                view.addView(itemLayout, linearLayoutParams);
            }
        }

        // A 1 px separator between the item rows and the total line.
        View line = new View(this);
        line.setBackgroundColor(0xFFD5D5D5);
        view.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        TextView textView = Utils.generateTextView(this, getString(R.string.total_discount, String.valueOf(totalPrice)),
                getResources().getColor(R.color.main_text_color), 12);
        textView.setGravity(Gravity.RIGHT);
        textView.setPadding(0, dp2px(8), 0, dp2px(8));
        view.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Each row has a dot icon at the left, the price pinned right, and the name between them,
     * limited to two lines with an ellipsis; the generated ids let the name anchor to both
     * neighbours.
     */
    private RelativeLayout getCheckItemView(String itemName, float price) {
        RelativeLayout itemLayout = new RelativeLayout(this);
        itemLayout.setPadding(0, dp2px(8), 0, dp2px(8));

        final int ivId = Utils.generateViewId();
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.ic_rect_dot);
        imageView.setId(ivId);
        itemLayout.addView(imageView, new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final int priceId = Utils.generateViewId();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        TextView textView = Utils.generateTextView(this, getString(R.string.discount_money, String.valueOf(price)),
                getResources().getColor(R.color.main_text_color), 12);
        textView.setId(priceId);
        itemLayout.addView(textView, params);

        params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dp2px(4);
        params.addRule(RelativeLayout.LEFT_OF, priceId);
        params.addRule(RelativeLayout.RIGHT_OF, ivId);
        textView = Utils.generateTextView(this, itemName, getResources().getColor(R.color.main_text_color), 12);
        textView.setPadding(dp2px(8), 0, dp2px(8), 0);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        itemLayout.addView(textView, params);
        return itemLayout;
    }

    /**
     * Inflates the rating and comment block; submit later finds its edit_comment field by id
     * through the activity, so the block must be attached to this activity's views.
     */
    private void setupCommentLayout() {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dp2px(12), dp2px(8), dp2px(12), 0);

        View view = LayoutInflater.from(this).inflate(R.layout.layout_comment_rating, null);
        mContainer.addView(view, layoutParams);

        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(this);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Truncates to a whole number, so 3.5 stars is stored as 3.0 and later sent as "3.0".
        mRating = (int) rating;
    }

    private void submit() {
        // The photo row exists only after a successful report load, so submitting before that
        // silently does nothing.
        if (mImageContainer == null) {
            return;
        }
        String comment = ((EditText) findViewById(R.id.edit_comment)).getText().toString();
        // An empty comment only shows a hint toast; no request is sent.
        if (TextUtils.isEmpty(comment)) {
            Utils.showToast(this, R.string.comment_hint);
        } else {
            showProgress();
            Map<String, String> params = new HashMap<>();
            params.put("uid", String.valueOf(Config.getUserId(this)));
            params.put("rate", String.valueOf(mRating));
            params.put("ratecontent", comment);
            // Joins the non-null tags of the thumbnails with commas and drops the trailing comma,
            // e.g. tags "11" and "12" give "11,12"; result_pic is omitted when no thumbnail has a
            // tag.
            int count = mImageContainer.getChildCount();
            String imageIds = "";
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    View view = mImageContainer.getChildAt(i);
                    if (view != null && view.getTag() != null) {
                        imageIds += (String) view.getTag() + ",";
                    }
                }
                if (imageIds.length() > 0) {
                    imageIds = imageIds.substring(0, imageIds.length() - 1);
                }
            }
            if (!TextUtils.isEmpty(imageIds)) {
                params.put("result_pic", imageIds);
            }
            params.put("spid", "0");
            params.put("examineid", String.valueOf(mExamineId));
            NetworkRequest.post("https://app.petclinic.example/hospital/v2/examineresultup", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    hideProgress();
                    handleResult(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgress();
                    Utils.showToast(ExamineReportActivity.this, R.string.report_upload_fail);
                }
            });
        }
    }

    /**
     * Treats errNo 0 as success; a missing errNo counts as -1 and the server's errstr is shown
     * instead.
     */
    private void handleResult(String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jObj = new JSONObject(result);
                int errNo = jObj.optInt("errNo", -1);
                if (errNo == 0) {
                    Utils.showToast(this, R.string.report_upload_success);
                    // Throws JSONException when data or pid is missing, which skips setting the
                    // uploaded flag and finishing and shows the failure toast from the catch.
                    jObj.getJSONObject("data").getLong("pid");
                    Config.setReportUploaded(this, true);
                    finish();
                } else {
                    Utils.showToast(this, jObj.optString("errstr"));
                }
            } catch (JSONException e) {
                Utils.showToast(this, R.string.report_upload_fail);
            }
        } else {
            Utils.showToast(this, R.string.report_upload_fail);
        }
    }

    @Override
    protected void setPreview(String filePath) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Fits three thumbnails with four 12 dp gaps, e.g. if the screen is 1080 px and dp2px(12)
        // gives 36, then (1080 - 144) / 3 = 312 px each.
        int width = (screenWidth - dp2px(12) * 4) / 3;
        int count = mImageContainer.getChildCount();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, dp2px(100));
        // Count is read before the new view is added, so each of the first three thumbnails gets a
        // right margin; onCameraButtonClicked keeps the row at three at most.
        if (count < 3) {
            layoutParams.rightMargin = dp2px(12);
        }
        ImageView imageView = new ImageView(this);
        imageView.setTag(mPictureId);
        mImageContainer.addView(imageView, layoutParams);

        Utils.setPreview(filePath, imageView, width);
    }

    /**
     * Ignores taps until the photo row exists and refuses a fourth photo with a toast; otherwise
     * opens the inherited photo chooser.
     */
    public void onCameraButtonClicked(View view) {
        if (mImageContainer == null) {
            return;
        }
        int count = mImageContainer.getChildCount();
        if (count >= 3) {
            Utils.showToast(this, R.string.max_image_upload);
        } else {
            showPhotoChooser();
        }
    }


    @Override
    protected void onUploadSuccess(String pid) {
        // Only records the id; the thumbnail that carries it as a tag is created in setPreview.
        mPictureId = pid;
    }

    @Override
    protected void onUploadFail() {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // No content is built on failure, so the photo row stays null and submit and the camera
        // button remain inert.
        hideProgress();
    }

    /**
     * A missing hospital skips the poster and an empty item list skips the items panel, but the
     * rating block and photo row are still added whenever data is present.
     */
    @Override
    public void onResponse(CouponDoc response) {
        if (response != null && response.data != null) {
            Hospital hospital = response.data.hospital;
            if (hospital != null) {
                initPosterLayout(hospital.name, hospital.address);
            }

            List<CheckItem> itemList = response.data.itemList;
            if (itemList != null && itemList.size() > 0) {
                setupItemsLayout(itemList);
            }

            setupCommentLayout();

            mImageContainer = new LinearLayout(this);
            mImageContainer.setOrientation(LinearLayout.HORIZONTAL);
            mImageContainer.setBackgroundResource(R.drawable.edit_text_bkg);
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            linearLayoutParams.setMargins(dp2px(12), dp2px(8), dp2px(12), 0);
            mContainer.addView(mImageContainer, linearLayoutParams);
        }
        hideProgress();
    }
}
