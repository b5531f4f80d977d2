/*
 * Collects license photos for the hospital whose id comes in the launching intent, then submits
 * their uploaded picture ids to the server. Tapping a license image records which slot is being
 * filled in mLicenseType and opens the photo chooser from ImageUploadActivity. The overrides
 * setPreview, onUploadSuccess and onUploadFail read that type to fill the matching slot and clear
 * the uploading flag. The next-step button posts the ids, and a reply with errNo 0 opens
 * HospitalDetailActivity for a result. When that screen returns RESULT_CODE_FINISH, this screen
 * passes the same code to its own caller and closes.
 */
package com.taltatia.ddoctor.member;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ProgressingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LicenseActivity extends ImageUploadActivity
        implements View.OnClickListener, Response.Listener<String>, Response.ErrorListener {

    /**
     * Request code for the detail screen, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_DETAIL = 1244;
    /**
     * Result code that closes the chain: when the detail screen returns it, this screen sets the
     * same code and finishes.
     */
    public static final int RESULT_CODE_FINISH = 1233;

    /**
     * Tag for the next-step button; onClick tells that button apart from the image views by this
     * tag, not by view id.
     */
    private static final int TAG_NEXT_STEP = 103;

    /**
     * Set to -1 when extras exist but lack "hospital_id"; with no extras at all it keeps the int
     * default 0.
     */
    private int mHospitalId;

    private ImageView mCommerceImageView;
    private ImageView mClinicImageView;

    /**
     * Picture ids from successful uploads; the commerce id is required by submit and the clinic id
     * is optional.
     */
    private String mCommercePid;
    private String mClinicPid;

    private TextView mCommerceLabel;
    private TextView mClinicLabel;

    private TextView mCommerceTipView;
    private TextView mClinicTipView;

    private static final int TYPE_COMMERCE = 100;
    private static final int TYPE_CLINIC = 101;
    /**
     * The slot the current pick and upload belong to; any value other than TYPE_COMMERCE is
     * treated as the clinic slot.
     */
    private int mLicenseType;

    /**
     * True from the moment the chooser opens until an upload succeeds or fails; submit refuses to
     * post while it is true.
     */
    private boolean mImageUploading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        setTitle(R.string.hospital_apply);

        Button nextStep = Utils.generateButton(this, R.string.next_step);
        nextStep.setTag(TAG_NEXT_STEP);
        nextStep.setOnClickListener(this);
        setRightView(nextStep);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mHospitalId = bundle.getInt("hospital_id", -1);
        }

        // A -1 id cannot be submitted, so the screen shows a toast and closes before any view is
        // bound.
        if (mHospitalId == -1) {
            Utils.showToast(this, R.string.hospital_id_invalid);
            finish();
            return;
        }

        mCommerceImageView = (ImageView) findViewById(R.id.btn_commerce_license);
        mClinicImageView = (ImageView) findViewById(R.id.btn_clinic_license);
        mCommerceLabel = (TextView) findViewById(R.id.label_commerce_license);
        mClinicLabel = (TextView) findViewById(R.id.label_clinic_license);

        mCommerceTipView = (TextView) findViewById(R.id.label_commerce_tips);
        mClinicTipView = (TextView) findViewById(R.id.label_clinic_tips);

        mCommerceImageView.setOnClickListener(this);
        mClinicImageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        // The title-bar button is the only view given a tag in this file; the license image views
        // go to the id switch.
        if (tag != null && (((Integer) tag).intValue() == TAG_NEXT_STEP)) {
            submit();
        } else {
            // An unknown id leaves mLicenseType unchanged, so the upload lands in whichever slot
            // was chosen last.
            switch (v.getId()) {
                case R.id.btn_commerce_license:
                    mLicenseType = TYPE_COMMERCE;
                    break;
                case R.id.btn_clinic_license:
                    mLicenseType = TYPE_CLINIC;
                    break;
                default:
                    break;
            }
            // The flag is raised before the chooser opens so a submit during selection or upload
            // is blocked.
            mImageUploading = true;
            showPhotoChooser();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    @Override
    public void onResponse(String response) {
        // mProgress is not null-checked here because submit creates and shows it before posting
        // the request.
        mProgress.dismiss();
        // An empty body only closes the dialog; no toast and no navigation follow.
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                // A missing errNo defaults to -1, which gets the same server-error toast as a
                // nonzero code.
                int err_no = json.optInt("errNo", -1);
                if (err_no == 0) {
                    Intent intent = new Intent(this, HospitalDetailActivity.class);
                    intent.putExtra("hid", mHospitalId);
                    intent.putExtra("mode", 122);
                    // Started for a result so a RESULT_CODE_FINISH from the detail screen can
                    // close this screen too.
                    startActivityForResult(intent, REQUEST_CODE_DETAIL);
                } else {
                    Utils.showToast(this, R.string.server_error);
                }
            } catch (JSONException e) {
                Utils.showToast(this, R.string.server_error);
            }
        }
    }

    private void submit() {
        // Checks run in order: with the commerce id still empty, that toast wins even while an
        // upload is running.
        if (TextUtils.isEmpty(mCommercePid)) {
            Utils.showToast(this, R.string.commerce_license);
            return;
        }

        if (mImageUploading) {
            Utils.showToast(this, R.string.picture_uploading);
            return;
        }

        // The dialog is created once and reused by later submits, which only reset its message.
        if (mProgress == null) {
            mProgress = new ProgressingDialog(this);
        }
        mProgress.setMessage(getString(R.string.submitting));
        mProgress.show();
        Map<String, String> param = new HashMap<String, String>();
        param.put("hid", String.valueOf(mHospitalId));
        param.put("gsyyzz_path", mCommercePid);
        // The clinic key is sent only after a clinic upload has succeeded.
        if (!TextUtils.isEmpty(mClinicPid)) {
            param.put("zzxkz_path", mClinicPid);
        }
        // This activity is both the success and the error listener for the post.
        NetworkRequest.post("http://app.petclinic.example/hospital/v2/hospitallicenseupdate", param, this, this);
    }

    @Override
    protected void setPreview(String filePath) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Preview width is the screen width minus twice dp2px(10); if dp2px(10) returns 30 on a
        // 1080-pixel screen, the width is 1080 - 60 = 1020.
        int width = dm.widthPixels - dp2px(10) * 2;

        // Once a preview is shown, that slot's label and tip text are hidden to leave room for the
        // image.
        if (mLicenseType == TYPE_COMMERCE) {
            Utils.setPreview(filePath, mCommerceImageView, width);
            mCommerceLabel.setVisibility(View.GONE);
            mCommerceTipView.setVisibility(View.GONE);
        } else {
            Utils.setPreview(filePath, mClinicImageView, width);
            mClinicLabel.setVisibility(View.GONE);
            mClinicTipView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onUploadSuccess(String pid) {
        if (mLicenseType == TYPE_COMMERCE) {
            // A new upload for the same slot replaces the earlier id.
            mCommercePid = pid;
        } else {
            mClinicPid = pid;
        }
        mImageUploading = false;
    }

    @Override
    protected void onUploadFail() {
        // A failed upload keeps any id stored earlier, so a prior successful upload still counts
        // for submit.
        mImageUploading = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request and result codes are ignored here after the superclass has handled them.
        if (requestCode == REQUEST_CODE_DETAIL
                && resultCode == RESULT_CODE_FINISH) {
            setResult(RESULT_CODE_FINISH);
            finish();
        }
    }

}
