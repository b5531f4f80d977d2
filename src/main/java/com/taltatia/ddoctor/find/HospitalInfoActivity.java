/*
 * Runs the hospital or shop registration form, chosen by the join type in the launching intent.
 * onCreate builds the form, loads any saved draft into the shared mParams map, and then fetches
 * the user's existing record; onResponse fills the form only when no draft exists and lays a
 * review header over it. mParams is the draft: getParameters copies the widgets into it, onPause
 * saves it, and onSubmitClicked posts it along with the uploaded picture ids. Picture handling
 * relies on the inherited showPhotoChooser, setPreview and onUploadSuccess, and mPictureType must
 * be set before showPhotoChooser so that both callbacks act on the right slot.
 */
package com.taltatia.ddoctor.find;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.account.DropDownMenu;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.member.LocationPickerActivity;
import com.taltatia.ddoctor.member.OptionsGroupView;
import com.taltatia.ddoctor.member.TagItem;
import com.taltatia.ddoctor.model.Hospital;
import com.taltatia.ddoctor.model.HospitalDoc;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the click, drop-down, network and header-settings callbacks itself, so `this` is the
 * listener passed to DropDownMenu, NetworkRequest and HospitalInfoHeader.
 */
public class HospitalInfoActivity extends ImageUploadActivity implements View.OnClickListener,
        DropDownMenu.DropDownMenuListener, Response.Listener<HospitalDoc>, Response.ErrorListener,
        HospitalInfoHeader.OnSettingsClickedListener {
    /**
     * Parent that holds the review header laid over the form.
     */
    private FrameLayout mContainerLayout;
    /**
     * Non-null only while the review header is attached; hideReviewLayout resets it to null so
     * showReviewLayout can build it again.
     */
    private HospitalInfoHeader mInfoLayout;
    private EditText mEditName;
    private EditText mEditAddress;
    private EditText mEditPhone;
    /**
     * Either JOIN_TYPE_HOSPITAL or JOIN_TYPE_SHOP; it picks the labels, the service tag filter,
     * the is_shop flag and the Config key the draft is stored under.
     */
    private int mJoinType;
    /**
     * Taken from the fetched record in onResponse and sent by requestUplogo; it stays 0 until a
     * record with a name arrives.
     */
    private int mHid;
    /**
     * Keys of mParams; onSubmitClicked copies every key that does not start with "file" straight
     * into the request, so these strings are also the server field names (DESCRIPTION is sent as
     * "orientation").
     */
    private static final String NAME = "name";
    private static final String ADDRESS = "address";
    private static final String PHONE = "phone";
    private static final String OPEN_TIME = "openTime";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String TAG_SERVICE = "serviceTags";
    private static final String DESCRIPTION = "orientation";
    /**
     * All four picture keys start with "file", so onSubmitClicked leaves them out; paths exist
     * only to redraw previews from a draft, and the ids are sent under separate names instead.
     */
    private static final String FILE_PATH_1 = "file_path_1";
    private static final String FILE_PATH_2 = "file_path_2";
    private static final String PICTURE_ID_1 = "file_id_1";
    private static final String PICTURE_ID_2 = "file_id_2";

    /**
     * onActivityResult accepts coordinates only when this request code and RESULT_CODE_MAP both
     * match.
     */
    private static final int REQUEST_CODE_MAP = 101;
    public static final int RESULT_CODE_MAP = 102;
    public static final String KEY_JOIN_TYPE = "join_type";

    private OptionsGroupView mServiceOptions;
    /**
     * Stored in mMenuType so the single onDropMenuSelected callback knows which text view the
     * chosen item belongs to.
     */
    private final static int MENU_START_TIME = 103;
    private final static int MENU_END_TIME = 104;
    private final static int MENU_WEEK_TIME = 105;
    private String[] mWeekDays;
    private String[] mHours;
    private TextView mStartText;
    private TextView mEndText;
    private TextView mWeekText;
    private TextView mLocationText;
    private TextView mEditDesc;

    /**
     * Draft of the form, kept across pauses through Config; getParameters returns this same map,
     * not a copy.
     */
    private Map<String, String> mParams;

    private int mMenuType;

    private ImageView mImageView1;
    private ImageView mImageView2;

    /**
     * Used both as the tags of the preview image views and as values of mPictureType.
     */
    private static final int PICTURE_COMMERCIAL = 233;
    private static final int PICTURE_CLINIC = 234;
    private static final int PICTURE_LOGO = 235;
    /**
     * Slot the next chosen or uploaded picture belongs to; setPreview and onUploadSuccess both
     * branch on it.
     */
    private int mPictureType;
    private String mPictureId1;
    private String mPictureId2;
    private String mPictureIdLogo;
    /**
     * -1 means no coordinate chosen yet; getParameters skips the value and onSubmitClicked refuses
     * to send while either one is -1.
     */
    private double mLat = -1;
    private double mLng = -1;
    private TextView btn_change, btn_cancel;
    private Dialog dialog;
    /**
     * Set only when the review header is built; the logo branch of setPreview draws into it.
     */
    NetworkImageView hospitalImage;

    /**
     * JOIN_TYPE_HOSPITAL is the default when the intent carries no join type.
     */
    public static final int JOIN_TYPE_HOSPITAL = 111; // 机构注册
    public static final int JOIN_TYPE_SHOP = 222;
    private String mHlogo;

    /**
     * Attached to the preview images created in setPreview, so tapping a preview opens the chooser
     * again for the same slot; any tag other than PICTURE_COMMERCIAL is treated as the clinic
     * slot.
     */
    private final View.OnClickListener mImageViewClickedListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int position = (Integer) view.getTag();
                if (position == PICTURE_COMMERCIAL) {
                    mPictureType = PICTURE_COMMERCIAL;
                    showPhotoChooser();
                } else {
                    mPictureType = PICTURE_CLINIC;
                    showPhotoChooser();
                }
            }
        }
    };

    /**
     * initOptions must run before restoreEditInfo, because it assigns mServiceOptions and
     * restoreEditInfo calls restoreCheckbox on it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hospital_info);

        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        mJoinType = getIntent().getIntExtra(KEY_JOIN_TYPE, JOIN_TYPE_HOSPITAL);
        titleView.setTitle(mJoinType == JOIN_TYPE_HOSPITAL ? R.string.hospital_join
                : R.string.shop_join);
        mWeekDays = getResources().getStringArray(R.array.week_time);
        mHours = getTimeArray();
        mContainerLayout = (FrameLayout) findViewById(R.id.container_layout);
        findViewById(R.id.btn_pic1).setOnClickListener(this);
        findViewById(R.id.btn_pic2).setOnClickListener(this);

        mLocationText = (TextView) findViewById(R.id.btn_coordinate);
        mLocationText.setOnClickListener(this);
        mStartText = (TextView) findViewById(R.id.start_time);
        mStartText.setOnClickListener(this);
        // With getTimeArray's entries, index 9 is "09:00" and index 21 is "21:00", giving default
        // hours of 09:00 to 21:00 and the first week-range entry.
        mStartText.setText(mHours[9]);
        mEndText = (TextView) findViewById(R.id.end_time);
        mEndText.setOnClickListener(this);
        mEndText.setText(mHours[21]);
        mWeekText = (TextView) findViewById(R.id.week_time);
        mWeekText.setOnClickListener(this);
        mWeekText.setText(mWeekDays[0]);

        mEditName = (EditText) findViewById(R.id.edit_name);
        mEditAddress = (EditText) findViewById(R.id.edit_address);
        mEditPhone = (EditText) findViewById(R.id.edit_phone);
        mEditDesc = (EditText) findViewById(R.id.edit_desc);

        if (mJoinType == JOIN_TYPE_SHOP) {
            ((TextView) findViewById(R.id.label_hospital_name)).setText(R.string.shop_name);
            ((TextView) findViewById(R.id.label_address)).setText(R.string.shop_address);
            ((TextView) findViewById(R.id.label_coordinate)).setText(R.string.shop_coordinate);
            ((TextView) findViewById(R.id.label_shop_desc)).setText(R.string.shop_desc);
            mEditName.setHint(getString(R.string.shop_name_hint));
            mEditAddress.setHint(getString(R.string.shop_address_hint));
        }
        initOptions();
        // A saved non-empty draft is restored at once; otherwise a fresh map is used, which also
        // makes onResponse's server data the first fill.
        mParams = Config.getEditInfo(this, mJoinType == JOIN_TYPE_HOSPITAL ? "hospital_info"
                : "shop_info");
        if (mParams != null && mParams.size() > 0) {
            restoreEditInfo(mParams);
        } else {
            mParams = new HashMap<String, String>();
        }
        showProgress();
        request();
    }

    /**
     * Posts the token, the user id and is_shop ("0" for hospital, "1" for shop); the result comes
     * back to this activity's onResponse or onErrorResponse.
     */
    private void request() {
        showProgress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        params.put("uid", String.valueOf(Config.getUserId(this)));
        params.put("is_shop", mJoinType == JOIN_TYPE_HOSPITAL ? "0" : "1");
        NetworkRequest.post("https://app.clinic.example/hospital/v3/infobyuid", params, HospitalDoc.class, this, this);
    }

    /**
     * Each branch records which picture slot or menu is active before opening the chooser or menu,
     * because the later callback reads only that field.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_pic1:
                mPictureType = PICTURE_COMMERCIAL;
                showPhotoChooser();
                break;
            case R.id.btn_pic2:
                mPictureType = PICTURE_CLINIC;
                showPhotoChooser();
                break;
            case R.id.btn_coordinate:
                Intent intent = new Intent(this, LocationPickerActivity.class);
                // The picked coordinates come back through onActivityResult.
                startActivityForResult(intent, REQUEST_CODE_MAP);
                break;
            case R.id.start_time:
                mMenuType = MENU_START_TIME;
                showDropMenu(mHours, R.id.start_time);
                break;
            case R.id.end_time:
                mMenuType = MENU_END_TIME;
                showDropMenu(mHours, R.id.end_time);
                break;
            case R.id.week_time:
                mMenuType = MENU_WEEK_TIME;
                showDropMenu(mWeekDays, R.id.week_time);
                break;
        }
    }

    /**
     * Builds a new menu on every call and anchors it under the tapped view; the selected index
     * returned to onDropMenuSelected points into the same titles array.
     */
    private void showDropMenu(String[] titles, int viewId) {
        DropDownMenu downMenu = new DropDownMenu(this, titles);
        downMenu.setDropDownMenuListener(this);
        downMenu.showAsDropDown(findViewById(viewId));
    }

    /**
     * position indexes the array the menu was shown with; any mMenuType other than week or start
     * time updates the end time.
     */
    @Override
    public void onDropMenuSelected(int position) {
        if (mMenuType == MENU_WEEK_TIME) {
            mWeekText.setText(mWeekDays[position]);
        } else if (mMenuType == MENU_START_TIME) {
            mStartText.setText(mHours[position]);
        } else {
            mEndText.setText(mHours[position]);
        }
    }

    /**
     * Builds 24 hour labels, with a leading zero below ten: i = 7 gives "07:00" and i = 15 gives
     * "15:00". The ternary mixes a char and a String, so its result is an Object that the
     * concatenation turns into text.
     */
    private String[] getTimeArray() {
        final int len = 24;
        String[] titles = new String[len];
        for (int i = 0; i < len; i++) {
            titles[i] = (i < 10 ? '0' : "") + String.valueOf(i) + ":00";
        }
        return titles;
    }

    /**
     * Keeps only tags with subType 1. A hospital takes all of them except ids 2 and 3; a shop
     * takes only ids 4, 5 and 6. For tags 1 to 6, a hospital shows 1, 4, 5 and 6 and a shop shows
     * 4, 5 and 6.
     */
    private void initOptions() {
        mServiceOptions = (OptionsGroupView) findViewById(R.id.service_options);
        List<TagItem> tagList = Config.getItemTags(this);
        // mServiceOptions is already assigned here, so an empty tag list only leaves the label and
        // group untouched.
        if (tagList == null || tagList.size() == 0) {
            return;
        }
        List<TagItem> serviceList = new ArrayList<>();
        for (TagItem item : tagList) {
            if (item.subType == 1) {
                if (mJoinType == JOIN_TYPE_HOSPITAL) {
                    if (item.id != 2 && item.id != 3) {
                        serviceList.add(item);
                    }
                } else {
                    if (item.id == 4 || item.id == 5 || item.id == 6) {
                        serviceList.add(item);
                    }
                }
            }
        }
        if (serviceList.size() > 0) {
            // HTML title whose multi-choice hint is drawn grey, ending with a full-width colon;
            // Html.fromHtml renders the font tag.
            String title = getString(mJoinType == JOIN_TYPE_HOSPITAL ? R.string.hospital_service_item
                    : R.string.shop_service)
                    + "<font color='#8D8D8D'>"
                    + getString(R.string.multi_options)
                    + "</font>：";
            TextView serviceText = (TextView) findViewById(R.id.label_service);
            serviceText.setText(Html.fromHtml(title));
            serviceText.setVisibility(View.VISIBLE);
            mServiceOptions.setTags(serviceList);
            mServiceOptions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Previews are half the screen width minus 40dp: 1080 px wide at a dp2px(40) of 120 gives
     * (1080 − 120) / 2 = 480. Each slot's ImageView is created once and then reused.
     */
    @Override
    protected void setPreview(String savePath) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = (int) ((metrics.widthPixels - dp2px(40)) / 2.0f);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        if (mPictureType == PICTURE_COMMERCIAL) {
            if (mImageView1 == null) {
                mImageView1 = new ImageView(this);
                mImageView1.setTag(PICTURE_COMMERCIAL);
                mImageView1.setOnClickListener(mImageViewClickedListener);
                ((RelativeLayout) findViewById(R.id.pic1_layout)).addView(mImageView1, param);
            }
            Utils.setPreview(savePath, mImageView1, width);
            // Storing the local path lets restoreEditInfo redraw this preview from a saved draft.
            mParams.put(FILE_PATH_1, savePath);
        } else if (mPictureType == PICTURE_CLINIC) {
            if (mImageView2 == null) {
                mImageView2 = new ImageView(this);
                mImageView2.setTag(PICTURE_CLINIC);
                mImageView2.setOnClickListener(mImageViewClickedListener);
                ((RelativeLayout) findViewById(R.id.pic2_layout)).addView(mImageView2, param);
            }
            Utils.setPreview(savePath, mImageView2, width);
            mParams.put(FILE_PATH_2, savePath);
        } else if (mPictureType == PICTURE_LOGO) {
            // The logo slot shows the server thumbnail for mPictureIdLogo rather than the local
            // file at savePath.
            hospitalImage.setImageUrl(Utils.getThumbImageUrl(mPictureIdLogo),
                    NetworkRequest.getImageLoader());
        }
    }

    /**
     * Commercial and clinic ids also go into mParams so a draft keeps them; a logo id is sent to
     * the server at once by requestUplogo.
     */
    @Override
    protected void onUploadSuccess(String uploadId) {
        if (mPictureType == PICTURE_COMMERCIAL) {
            mPictureId1 = uploadId;
            mParams.put(PICTURE_ID_1, mPictureId1);
        } else if (mPictureType == PICTURE_CLINIC) {
            mPictureId2 = uploadId;
            mParams.put(PICTURE_ID_2, mPictureId2);
        } else if (mPictureType == PICTURE_LOGO) {
            mPictureIdLogo = uploadId;
            requestUplogo();
        }
    }

    @Override
    protected void onUploadFail() {
    }

    /**
     * A failed fetch only stops the progress indicator; the form keeps its draft or default
     * values.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
    }

    /**
     * @see Response.Listener
     */
    @Override
    public void onResponse(HospitalDoc result) {
        // A missing record or an empty hospital name means there is nothing to show, so the form
        // stays as it is.
        hideProgress();
        if (result == null || result.data == null || result.data.hospital == null) {
            return;
        }
        Hospital hospital = result.data.hospital;
        if (TextUtils.isEmpty(hospital.name)) {
            return;
        }
        mHid = hospital.hid;
        // Config is read again here because a saved draft takes priority, and server values fill
        // mParams only when none exists.
        if (Config.getEditInfo(this, mJoinType == JOIN_TYPE_HOSPITAL ? "hospital_info"
                : "shop_info") == null) {
            mParams.put(NAME, hospital.name);
            mParams.put(ADDRESS, hospital.address);
            mParams.put(LATITUDE, String.valueOf(hospital.latitude));
            mParams.put(LONGITUDE, String.valueOf(hospital.longitude));
            if (!TextUtils.isEmpty(hospital.phone)) {
                mParams.put(PHONE, hospital.phone);
            }
            if (!TextUtils.isEmpty(hospital.openTime)) {
                mParams.put(OPEN_TIME, hospital.openTime);
            }
            if (!TextUtils.isEmpty(hospital.serviceTag)) {
                mParams.put(TAG_SERVICE, hospital.serviceTag);
            }
            if (!TextUtils.isEmpty(hospital.introduction)) {
                mParams.put(DESCRIPTION, hospital.introduction);
            }
            restoreEditInfo(mParams);
        }
        // A fetched record is shown as the review header over the form.
        showReviewLayout(hospital);
    }

    /**
     * The first call builds the header over the form and wires its logo image to the logo dialog;
     * a call while the header exists removes it instead.
     */
    private void showReviewLayout(Hospital hospital) {
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (mInfoLayout == null) {
            mInfoLayout = new HospitalInfoHeader(this);
            mInfoLayout.setupView(hospital, true, this);
            hospitalImage = (NetworkImageView) mInfoLayout.findViewById(R.id.hospital_image);
            hospitalImage.setOnClickListener(logoAddOnClickListener);
            mContainerLayout.addView(mInfoLayout, params);
        } else {
            hideReviewLayout();
        }
    }

    /**
     * The header's settings action removes the overlay and returns the user to the editable form.
     */
    @Override
    public void onSettingsClicked() {
        hideReviewLayout();
    }

    /**
     * mInfoLayout is reset only when the header actually had a parent to be removed from.
     */
    private void hideReviewLayout() {
        if (mInfoLayout != null) {
            ViewParent parent = mInfoLayout.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(mInfoLayout);
                mInfoLayout = null;
            }
        }
    }

    /**
     * Called when user click the button "SUBMIT".
     * 
     * @param view
     */
    public void onSubmitClicked(View view) {
        // Checks name, then address, then coordinates; the first one missing shows its toast and
        // stops the submit.
        Map<String, String> hashMap = getParameters();
        if (TextUtils.isEmpty(hashMap.get(NAME))) {
            Utils.showToast(this, R.string.doctor_workplace_tip);
            return;
        }

        if (TextUtils.isEmpty(hashMap.get(ADDRESS))) {
            Utils.showToast(this, R.string.hospital_address_hint);
            return;
        }
        if (mLng == -1 || mLat == -1) {
            Utils.showToast(this, R.string.hospital_coordinate_hint);
            return;
        }

        showProgress(R.string.submit);
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        params.put("uid", String.valueOf(Config.getUserId(this)));
        params.put("is_shop", mJoinType == JOIN_TYPE_HOSPITAL ? "0" : "1");
        // Keys starting with "file" are skipped, which drops both local paths and the file_id
        // entries; the ids are added below under the server's own names.
        Set<String> set = hashMap.keySet();
        for (String key : set) {
            if (!key.startsWith("file")) {
                params.put(key, hashMap.get(key));
            }
        }
        if (!TextUtils.isEmpty(mPictureId1)) {
            params.put("gsyyzz_path", mPictureId1);
        }
        if (!TextUtils.isEmpty(mPictureId2)) {
            params.put("zzxkz_path", mPictureId2);
        }

        // Success shows the returned record as the review header; failure shows a no-network
        // message when offline and a server error otherwise.
        NetworkRequest.post("https://app.clinic.example/hospital/v3/hospitaladd", params, HospitalDoc.class,
                new Response.Listener<HospitalDoc>() {
                    @Override
                    public void onResponse(HospitalDoc result) {
                        hideProgress();
                        if (result != null && result.data != null && result.data.hospital != null) {
                            showReviewLayout(result.data.hospital);
                        } else {
                            Utils.showToast(HospitalInfoActivity.this, R.string.server_error);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                        int msgId = R.string.server_error;
                        if (!Utils.isNetworkConnected(HospitalInfoActivity.this)) {
                            msgId = R.string.network_invalid;
                        }
                        Utils.showToast(HospitalInfoActivity.this, msgId);
                    }
                });
    }

    /**
     * Copies the widgets into mParams. Name, address and phone are removed when blank so a cleared
     * field does not survive in the draft, while coordinates, services, open time and description
     * are only written when present and otherwise keep any earlier value.
     */
    private Map<String, String> getParameters() {
        String name = mEditName.getText().toString();
        if (!TextUtils.isEmpty(name)) {
            mParams.put(NAME, name);
        } else {
            mParams.remove(NAME);
        }

        String address = mEditAddress.getText().toString();
        if (!TextUtils.isEmpty(address)) {
            mParams.put(ADDRESS, address);
        } else {
            mParams.remove(ADDRESS);
        }

        String phone = mEditPhone.getText().toString();
        if (!TextUtils.isEmpty(phone)) {
            mParams.put(PHONE, phone);
        } else {
            mParams.remove(PHONE);
        }

        if (mLat != -1) {
            mParams.put(LATITUDE, String.valueOf(mLat));
        }

        if (mLng != -1) {
            mParams.put(LONGITUDE, String.valueOf(mLng));
        }
        String service = Utils.list2String(mServiceOptions.getSelectedTags());
        if (!TextUtils.isEmpty(service)) {
            mParams.put(TAG_SERVICE, service);
        }
        // Never empty, since it always contains "~" and ","; with the defaults it reads
        // "09:00~21:00," followed by the week range.
        String time =
                mStartText.getText().toString() + "~" + mEndText.getText().toString() + ","
                        + mWeekText.getText().toString();
        if (!TextUtils.isEmpty(time)) {
            mParams.put(OPEN_TIME, time);
        }

        String info = mEditDesc.getText().toString();
        if (!TextUtils.isEmpty(info)) {
            mParams.put(DESCRIPTION, info);
        }
        return mParams;
    }

    /**
     * Reverses getParameters: each saved picture path sets mPictureType and calls setPreview,
     * which writes the path back into mParams, and afterwards mPictureType is left at the last
     * restored slot.
     */
    private void restoreEditInfo(Map<String, String> params) {

        // 图片的恢复
        String filePath1 = params.get(FILE_PATH_1);
        if (!TextUtils.isEmpty(filePath1)) {
            mPictureType = PICTURE_COMMERCIAL;
            setPreview(filePath1);
            mPictureId1 = params.get(PICTURE_ID_1);
        }
        String filePath2 = params.get(FILE_PATH_2);
        if (!TextUtils.isEmpty(filePath2)) {
            mPictureType = PICTURE_CLINIC;
            setPreview(filePath2);
            mPictureId2 = params.get(PICTURE_ID_2);
        }
        String name = params.get(NAME);
        if (!TextUtils.isEmpty(name)) {
            mEditName.setText(name);
        }
        String address = params.get(ADDRESS);
        if (!TextUtils.isEmpty(address)) {
            mEditAddress.setText(address);
        }
        String phone = params.get(PHONE);
        if (!TextUtils.isEmpty(phone)) {
            mEditPhone.setText(phone);
        }

        String time = params.get(OPEN_TIME);
        if (!TextUtils.isEmpty(time)) {
            // Splits the open time at '~' and ','. For "09:00~21:00,X", index1 is 5 and index2 is
            // 11, so start is "09:00", end is substring(6, 11) = "21:00" and the week text is "X".
            // A value without both marks updates only the parts it contains.
            int index1 = time.indexOf('~');
            if (-1 != index1) {
                mStartText.setText(time.substring(0, index1));
            }
            int index2 = time.indexOf(',');
            if (-1 != index2) {
                mWeekText.setText(time.substring(index2 + 1));
            }
            if (-1 != index1 && -1 != index2) {
                mEndText.setText(time.substring(index1 + 1, index2));
            }
        }

        String lat = params.get(LATITUDE);
        String lng = params.get(LONGITUDE);
        // Both coordinates must be present before they are parsed and shown; once set, they count
        // as chosen for submit.
        if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng)) {
            mLat = Double.valueOf(lat);
            mLng = Double.valueOf(lng);
            mLocationText.setTextColor(getResources().getColor(R.color.text_color));
            mLocationText.setText(getString(R.string.coordinate, mLat, mLng));
        }
        String service = params.get(TAG_SERVICE);
        if (!TextUtils.isEmpty(service)) {
            mServiceOptions.restoreCheckbox(service);
        }
        String desc = params.get(DESCRIPTION);

        if (!TextUtils.isEmpty(desc)) {
            mEditDesc.setText(desc);
        }

    }

    /**
     * Saves the draft under the join type's key on every pause; this is the draft that onCreate
     * and onResponse read on the next launch.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Map<String, String> params = getParameters();
        if (params != null && params.size() > 0) {
            Config.saveEditInfo(this,
                    mJoinType == JOIN_TYPE_HOSPITAL ? "hospital_info" : "shop_info",
                    params);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The extras are read with the same "latitude" and "longitude" keys used in mParams.
        if (REQUEST_CODE_MAP == requestCode && RESULT_CODE_MAP == resultCode) {
            Bundle bundle = data.getExtras();
            mLat = bundle.getDouble(LATITUDE);
            mLng = bundle.getDouble(LONGITUDE);
            mLocationText.setTextColor(getResources().getColor(R.color.text_color));
            mLocationText.setText(getString(R.string.coordinate, mLat, mLng));
        }

    }

    /**
     * Opens a full-width dialog anchored to the bottom of the screen; a new Dialog is created on
     * each tap and kept in the field so menuOnClickListener can dismiss it.
     */
    private final View.OnClickListener logoAddOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog = new Dialog(
                    HospitalInfoActivity.this, R.style.PopupDialogStyle);
            LinearLayout rl = (LinearLayout) View.inflate(
                    HospitalInfoActivity.this,
                    R.layout.push_up_dialog_hsp_logo, null);
            rl.findViewById(R.id.btn_cancel).setOnClickListener(menuOnClickListener);
            rl.findViewById(R.id.btn_change).setOnClickListener(menuOnClickListener);
            dialog.setContentView(rl);
            WindowManager.LayoutParams lp = dialog.getWindow()
                    .getAttributes();
            // 设置显示位置
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            dialog.getWindow().setAttributes(lp);
            dialog.show();
        }
    };
    /**
     * Dismisses the dialog on any button; only btn_change switches to the logo slot and opens the
     * chooser, while every other id just closes it.
     */
    private View.OnClickListener menuOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            switch (v.getId()) {
                case R.id.btn_change:
                    mPictureType = PICTURE_LOGO;
                    showPhotoChooser();
                    break;
                default:
                    break;
            }
        }
    };

    // 更换logo
    private void requestUplogo() {
        // Sends the record's hid and the uploaded logo id; either outcome shows a fixed toast and
        // ends the progress indicator.
        showProgress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        params.put("hid", mHid+"");
        params.put("pid", mPictureIdLogo);
        NetworkRequest.post("https://app.clinic.example/hospital/v2/updatelogo", params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // 设置logo成功了
                        Utils.showToast(HospitalInfoActivity.this, "更新成功");
                        hideProgress();
                        return;
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Utils.showToast(HospitalInfoActivity.this, "更新失败");
                        hideProgress();
                    }
                });
    }
}
