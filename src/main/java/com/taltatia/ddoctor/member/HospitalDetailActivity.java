/*
 * Shows one hospital's details, identified by the "hid" extra, by fetching its info and its
 * picture list as two separate network requests started together in onCreate. The info response is
 * stored in mHospital and setupView fills the address, phone, rating, comment, service tags, time,
 * scale and business lines, and staff, device and history cards. The picture response fills the
 * thumbnail strip, and returning from the photo grid refreshes that strip. In edit-picture mode a
 * submit button sets mIsSubmit and re-fetches the info, and the next successful setupView finishes
 * with RESULT_CODE_FINISH. Taps open the comment list, the dialer or the photo grid.
 */
package com.taltatia.ddoctor.member;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.Hospital;
import com.taltatia.ddoctor.model.HospitalDoc;
import com.taltatia.ddoctor.utils.ImageClickedListener;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click listener and as success and error listener for the info request; the
 * picture request reuses this error listener, so a failure of either request ends in
 * onErrorResponse.
 */
public class HospitalDetailActivity extends BaseActivity implements View.OnClickListener,
        Response.Listener<HospitalDoc>, Response.ErrorListener
{
    /**
     * Only MODE_EDIT_PICTURE changes behaviour; any other "mode" value, including a missing one,
     * gives plain display.
     */
    public static final int MODE_EDIT_PICTURE = 122;
    public static final int MODE_SHOW_INFO = 123;
    public static final int RESULT_CODE_FINISH = 1233;
    public static final int REQUEST_CODE_COMMENT = 1244;
    public static final int REQUEST_CODE_PHOTOS = 1245;
    /**
     * One listener instance shared by every thumbnail view.
     */
    private final ImageClickedListener mImageClickListener = new ImageClickedListener(this);
    /**
     * Thumbnail strip, cleared and refilled on every picture response.
     */
    private LinearLayout mContainerView;
    /**
     * Null until an info response carries a hospital; the phone listener that reads it is only
     * attached in setupView, after it is set.
     */
    private Hospital mHospital;
    private int mHospitalId;
    private int mModeType;
    /**
     * Makes the next successful setupView finish the activity instead of leaving it open.
     */
    private boolean mIsSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_details);
        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        // The launching intent must carry extras, since getExtras returns null otherwise; a
        // missing "hid" reads as 0.
        Bundle args = getIntent().getExtras();
        mHospitalId = args.getInt("hid");
        mModeType = args.getInt("mode", MODE_SHOW_INFO);
        String title = args.getString("name");
        // Falls back to the generic title when the caller passes no name.
        if (TextUtils.isEmpty(title))
        {
            title = getString(R.string.hospital_details);
        }
        titleView.setTitle(title);
        if (mModeType == MODE_EDIT_PICTURE)
        {
            Button button = Utils.generateButton(HospitalDetailActivity.this,
                    R.string.submit);
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Set before request() so the response handled later in setupView sees it.
                    mIsSubmit = true;
                    request();
                }
            });
            titleView.setRightView(button);
        }
        mContainerView = (LinearLayout) findViewById(R.id.thumbnail_layout);
        findViewById(R.id.comment_layout).setOnClickListener(this);
        // The info and picture requests fill separate views, so nothing depends on which response
        // arrives first.
        request();
        findViewById(R.id.btn_image_upload).setOnClickListener(this);
        requestImage();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Analytics page timing is recorded only in edit mode, and onPause uses the same page name
        // so start and end pair up.
        if (mModeType == MODE_EDIT_PICTURE)
        {
            MobclickAgent.onPageStart("page_hospitaljoin_c");
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mModeType == MODE_EDIT_PICTURE)
        {
            MobclickAgent.onPageEnd("page_hospitaljoin_c");
        }
    }

    private void request()
    {
        // The loading view is hidden again in onResponse.
        showLoadingView();
        Map<String, String> params = new HashMap<String, String>();
        params.put("hid", String.valueOf(mHospitalId));
        NetworkRequest.post("http://api.example/hospital/v1/info", params, HospitalDoc.class,
                this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error)
    {
        // Reached by failures of both the info and the picture requests.
        setError();
    }

    @Override
    public void onResponse(HospitalDoc response)
    {
        hideLoadingView();
        // A null body or missing data leaves the screen unchanged, and after a submit the activity
        // then stays open.
        if (response == null || response.data == null)
        {
            return;
        }
        Hospital hospital = response.data.hospital;
        if (hospital != null)
        {
            mHospital = hospital;
            setupView();
        }
    }

    private void setupView()
    {
        String address = mHospital.address;
        if (!TextUtils.isEmpty(address))
        {
            TextView addressLabel = (TextView) findViewById(R.id.label_address);
            // The address label gets this listener, but onClick has no case for it, so tapping it
            // does nothing.
            addressLabel.setOnClickListener(this);
            addressLabel.setText(address);
        }
        String phone = mHospital.phone;
        TextView phoneLabel = (TextView) findViewById(R.id.label_phone);
        phoneLabel.setOnClickListener(this);
        // The phone line always appears; with no phone the information_none text is placed inside
        // the telephone format.
        phoneLabel.setText(getString(R.string.telephone,
                TextUtils.isEmpty(phone) ? getString(R.string.information_none) : phone));
        RatingView ratingView = (RatingView) findViewById(R.id.rating_view);
        ratingView.setRating(mHospital.rate);
        String comment = mHospital.comment;
        if (!TextUtils.isEmpty(comment))
        {
            ((TextView) findViewById(R.id.label_content)).setText(comment);
        }
        setServiceTagView(mHospital.serviceTag);
        setHospitalInfo(mHospital);
        LinearLayout container = (LinearLayout) findViewById(R.id.container_view);
        String president = mHospital.president;
        // Falls back to administration, so president empty and administration "X" yields one staff
        // card showing "X".
        if (TextUtils.isEmpty(president))
        {
            president = mHospital.administration;
        }
        // Cards are appended to container_view without clearing it, so every call of setupView
        // adds another set.
        if (!TextUtils.isEmpty(president))
        {
            LinearLayout presidentLayout = getItemLayout(R.string.hospital_staff,
                    president);
            container.addView(presidentLayout);
        }
        String devices = mHospital.devices;
        if (!TextUtils.isEmpty(devices))
        {
            LinearLayout deviceLayout = getItemLayout(R.string.hospital_devices,
                    devices);
            container.addView(deviceLayout);
        }
        String history = mHospital.history;
        if (!TextUtils.isEmpty(history))
        {
            LinearLayout historyLayout = getItemLayout(R.string.hospital_history,
                    history);
            container.addView(historyLayout);
        }
        // A submit therefore completes only after the server has returned the hospital again.
        if (mIsSubmit)
        {
            setResult(RESULT_CODE_FINISH);
            finish();
        }
    }

    private LinearLayout getItemLayout(int title, String name)
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        // Outer margins and inner padding are both 10dp horizontally and 8dp vertically around the
        // bordered background.
        layoutParams.setMargins(dp2px(10), dp2px(8), dp2px(10), dp2px(8));
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundResource(R.drawable.edit_text_bkg);
        layout.setPadding(dp2px(10), dp2px(8), dp2px(10), dp2px(8));
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        TextView textView = Utils.generateTextView(this, title, getResources()
                .getColor(R.color.main_text_color), 18);
        layout.addView(textView, lp);
        layout.addView(getDividerView());
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(-2, -2);
        lp1.topMargin = dp2px(8);
        // Every card wraps its text in president_format, including the device and history cards.
        TextView nameLabel = Utils.generateTextView(this, getString(R.string.president_format, name), 0xff666666, 13);
        layout.addView(nameLabel, lp1);
        return layout;
    }

    private View getDividerView()
    {
        // A full-width line one pixel tall, set 8dp below the card title.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 1);
        lp.topMargin = dp2px(8);
        View view = new View(this);
        view.setBackgroundColor(0xffdddddd);
        view.setLayoutParams(lp);
        return view;
    }

    private void setHospitalInfo(Hospital hospital)
    {
        // Time lines need only the hospital; scale and business lines also need the configured tag
        // list.
        if (hospital != null)
        {
            LinearLayout container = (LinearLayout) findViewById(R.id.info_container);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp2px(10);
            String openTime = hospital.openTime;
            if (!TextUtils.isEmpty(openTime))
            {
                openTime = getString(R.string.open_time, openTime);
                TextView timeLabel = Utils.generateTextView(this, openTime, 0xff666666, 13);
                container.addView(timeLabel, lp);
            }
            String createTime = hospital.createDate;
            if (!TextUtils.isEmpty(createTime))
            {
                createTime = getString(R.string.hospital_create_time, createTime);
                TextView createTimeLabel = Utils.generateTextView(this, createTime, 0xff666666, 13);
                container.addView(createTimeLabel, lp);
            }
            List<TagItem> tagList = Config.getItemTags(this);
            if (tagList == null || tagList.size() == 0)
            {
                // Without configured tags the method returns here, after the time lines, so no
                // scale or business line is shown.
                return;
            }
            Map<String, String> scaleMap = new HashMap<String, String>();
            List<TagItem> fieldList = new ArrayList<TagItem>();
            // Items with subType 2 supply scale names keyed by their id as a string; items with
            // subType 3 supply business-field names.
            for (TagItem item : tagList)
            {
                if (item.subType == 3)
                {
                    fieldList.add(item);

                }
                if (item.subType == 2)
                {
                    scaleMap.put(String.valueOf(item.itemId), item.name);
                }
            }
            String scale = hospital.scale;
            // Shown only when hospital.scale names a known subType-2 id: scale "2" with an item of
            // id 2 named "Large" shows "Large" in the scale format, and an unknown id shows
            // nothing.
            if (!TextUtils.isEmpty(scale) && !TextUtils.isEmpty(scaleMap.get(scale)))
            {
                scale = getString(R.string.hospital_scale_format, scaleMap.get(scale));
                TextView scaleLabel = Utils.generateTextView(this, scale, 0xff666666, 13);
                container.addView(scaleLabel, lp);

            }
            // Reads mHospital rather than the parameter; setupView passes mHospital, so both are
            // the same object there.
            String business = mHospital.fields;
            if (!TextUtils.isEmpty(business))
            {
                String[] arr = business.split(",");
                List<String> nameList = new ArrayList<String>();
                // Each id is compared case-insensitively with every field item, so names follow
                // the hospital's id order, unmatched ids are dropped and an id matching two items
                // adds both; "5,9,7" with items 5 "A" and 7 "B" gives "A,B".
                for (String tagId : arr)
                {
                    for (TagItem tagItem : fieldList)
                    {
                        if (tagId.equalsIgnoreCase(tagItem.itemId))
                        {
                            nameList.add(tagItem.name);
                        }
                    }
                }
                int size = nameList.size();
                if (size > 0)
                {
                    StringBuilder builder = new StringBuilder();
                    // Joins with commas and no trailing separator.
                    for (int i = 0; i < size; i++)
                    {
                        builder.append(nameList.get(i));
                        if (i < size - 1)
                        {
                            builder.append(',');
                        }
                    }
                    TextView businessLabel = Utils.generateTextView(this,
                            getString(R.string.main_business, builder.toString()), 0xff666666, 13);
                    container.addView(businessLabel, lp);
                }
            }
        }
    }

    private void setServiceTagView(String tags)
    {
        if (!TextUtils.isEmpty(tags))
        {
            String[] arr = tags.split(",");
            // The length check matters because a string of only commas, such as ",", splits into
            // zero pieces and is skipped.
            if (arr != null && arr.length > 0)
            {
                int len = arr.length;
                int[] tagArray = new int[len];
                for (int i = 0; i < len; i++)
                {
                    // Every piece must be plain integer text, since Integer.valueOf throws
                    // NumberFormatException otherwise; "1,4" becomes {1, 4}.
                    tagArray[i] = Integer.valueOf(arr[i]);
                }
                ServiceTagView tagView = (ServiceTagView) findViewById(R.id.service_tag_view);
                tagView.setServiceTag(tagArray);
                // The tag view is made visible only here, so it keeps its layout visibility when
                // there are no tags.
                tagView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the photo branch uses this intent.
        Intent intent = new Intent();
        switch (v.getId())
        {
        case R.id.comment_layout:
            startCommentListPage();
            break;
        case R.id.label_phone:
            makeCall();
            break;
        case R.id.btn_image_upload:
            Bundle extras = new Bundle();
            extras.putInt("hospital_id", mHospitalId);
            // The photo grid is told to edit only when this screen was opened in edit-picture
            // mode.
            extras.putBoolean("edit_mode", mModeType == MODE_EDIT_PICTURE);
            intent.setClass(this, PhotoGridActivity.class);
            intent.putExtras(extras);
            startActivityForResult(intent, REQUEST_CODE_PHOTOS);
            break;
        default:
            break;
        }
    }

    private void startCommentListPage()
    {
        Bundle extras = new Bundle();
        extras.putInt("hospital_id", mHospitalId);
        extras.putInt("comment_type", 13);
        Intent intent = new Intent(this, CommentListActivity.class);
        intent.putExtras(extras);
        // Results from this request code trigger no reload in onActivityResult.
        startActivityForResult(intent, REQUEST_CODE_COMMENT);
    }

    private void startCommentPage()
    {
        Bundle extras = new Bundle();
        extras.putInt("comment_type", 11);
        extras.putInt("hospital_id", mHospitalId);
        Intent intent = new Intent(this, CommentActivity.class);
        intent.putExtras(extras);
        startActivityForResult(intent, REQUEST_CODE_COMMENT);
    }

    private void makeCall()
    {
        String phone = mHospital.phone;
        // Nothing happens for an empty phone; ACTION_DIAL opens the dialer with the number filled
        // in and does not place the call.
        if (!TextUtils.isEmpty(phone))
        {
            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + phone));
            intent.setFlags(0x10000000);
            startActivity(intent);
        }
    }

    private void requestImage()
    {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", String.valueOf(mHospitalId));
        NetworkRequest.post("http://api.example/hospital/v2/picture", params, ImageListDoc.class,
                new Response.Listener<ImageListDoc>()
                {
                    @Override
                    public void onResponse(ImageListDoc response)
                    {
                        // A null body or missing data shows the empty-pictures text instead of
                        // thumbnails.
                        if (response == null || response.data == null)
                        {
                            appendImageEmptyText();
                            return;
                        }
                        // Cleared first so a refresh after the photo grid replaces the old
                        // thumbnails rather than adding to them.
                        mContainerView.removeAllViews();
                        List<PhotoItem> photoItems = response.data.pictures;
                        if (photoItems != null && photoItems.size() > 0)
                        {
                            // Thumbnails are 94dp squares with an 8dp gap to the right of each.
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp2px(94),
                                    dp2px(94));
                            lp.rightMargin = dp2px(8);
                            // show at most 10 thumbnails
                            int size = photoItems.size();
                            if (size > 10)
                            {
                                size = 10;
                            }
                            for (int i = 0; i < size; i++)
                            {
                                PhotoItem photoItem = photoItems.get(i);
                                // Only the display uses the thumbnail URL; the raw path is kept as
                                // the view's tag.
                                String url = Utils.getThumbImageUrl(photoItem.path);
                                NetworkImageView imageView = new NetworkImageView(HospitalDetailActivity.this);
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageView.setImageUrl(url, NetworkRequest.getImageLoader());
                                imageView.setDefaultImageResId(R.drawable.ic_placeholder);
                                imageView.setErrorImageResId(R.drawable.ic_placeholder);
                                imageView.setTag(photoItem.path);
                                imageView.setOnClickListener(mImageClickListener);
                                mContainerView.addView(imageView, lp);
                            }
                        }
                        else
                        {
                            appendImageEmptyText();
                        }
                    }
                }, this);
    }

    private void appendImageEmptyText()
    {
        // Clearing first lets the hint replace any thumbnails from an earlier response.
        mContainerView.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.gravity = Gravity.CENTER_VERTICAL;
        TextView textView = Utils.generateTextView(this, R.string.search_no_hospital_pics_tips,
                0xff666666, 13);
        mContainerView.addView(textView, lp);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only returns from the photo grid refresh the thumbnails, whatever the result code.
        if (REQUEST_CODE_PHOTOS == requestCode)
        {
            requestImage();
        }
    }
}
