/*
 * Collects a doctor's application profile (name, workplace, title, introduction, years of work,
 * photo) and submits it for review. Each field is edited in EditInfoActivity, which is started for
 * a result; the returned value goes into mInfoMap. That map is persisted through Config under
 * "doctor_info" and reloaded on every onStart, so each change must be saved immediately. On
 * create, the current expert record is fetched; if it has a name, the review fragment is overlaid
 * on the form and an empty local draft is seeded from the server. mStatus, set from server
 * responses, controls the submit button, the overlay and whether title edits are sent to the
 * server at once.
 */
package com.taltatia.ddoctor.find;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.model.ExpertDoc;
import com.taltatia.ddoctor.model.ExpertInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

public class DoctorInfoActivity extends ImageUploadActivity implements android.view.View.OnClickListener,
        Response.Listener<ExpertDoc>, Response.ErrorListener {

    /**
     * Request codes are passed to EditInfoActivity both as the activity request code and as the
     * "requestCode" extra. They come back in onActivityResult to pick which label and map key to
     * update.
     */
    public static final int REQUEST_CODE_NAME = 233;
    public static final int REQUEST_CODE_HOSPITAL = 234;
    public static final int REQUEST_CODE_TITLE = 235;
    public static final int REQUEST_CODE_INFO = 236;
    public static final int REQUEST_CODE_YEARS = 237;

    /**
     * Keys into mInfoMap. All of them except PICTURE_ID and FILE_PATH are also sent unchanged as
     * POST parameter names by submitInfo, so they must match the server's field names.
     */
    public static final String PICTURE_ID = "picture_id";
    public static final String FILE_PATH = "file_path";
    public static final String NAME = "rname";
    public static final String WORK_YEARS = "workyears";
    public static final String LOCATION = "location";
    public static final String POSITION = "position";
    public static final String DESCRIPTION = "introduction";
    public static final String EXPERT_TYPE = "expert_type";

    /**
     * Static, so it is shared by all instances. It is set from the initial info response and sent
     * as "eid" when a title edit is pushed to the update endpoint.
     */
    public static int mExpertId;
    /**
     * Stays -2 until a server response sets it. It is forwarded to EditInfoActivity. A value of 1
     * hides submit and sends title edits immediately; a submit that returns 0 shows the review
     * overlay.
     */
    public int mStatus = -2;

    private Fragment fragment;

    private TextView mNameText, mHospitalText, mTitleText, mInfoText, mYearsText;
    
    private BaseTitleBar titleView;

    private String mPictureId;
    /**
     * In-memory draft of the form. It is replaced from storage in onStart and written back by
     * saveParams after every change.
     */
    private Map<String, String> mInfoMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_info);
        titleView = (BaseTitleBar) this.findViewById(R.id.title_bar);
        titleView.setTitle(R.string.doctor_join);
        titleView.setRightViewText(R.string.submit_review);
        titleView.setRightTextOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mInfoMap is assigned in onStart, which runs before the user can tap, so it is
                // non-null here. The name is the only field required before submitting.
                String name = mInfoMap.get(NAME);
                if (TextUtils.isEmpty(name)) {
                    Utils.showToast(DoctorInfoActivity.this, R.string.hint_name_edit);
                } else {
                    submitInfo();
                }
            }
        });

        findViewById(R.id.name_view).setOnClickListener(this);
        findViewById(R.id.hospital_view).setOnClickListener(this);
        findViewById(R.id.title_view).setOnClickListener(this);
        findViewById(R.id.info_view).setOnClickListener(this);
        findViewById(R.id.years_view).setOnClickListener(this);

        mNameText = (TextView) findViewById(R.id.label_name);
        mHospitalText = (TextView) findViewById(R.id.label_hospital);
        mTitleText = (TextView) findViewById(R.id.label_title);
        mInfoText = (TextView) findViewById(R.id.label_info);
        mYearsText = (TextView) findViewById(R.id.label_years);
        
        // The response is delivered on a later callback, after onStart has loaded mInfoMap, which
        // onResponse depends on.
        request();
    }

    private void request() {
        showProgress();
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(Config.getUserId(this)));
        NetworkRequest.post("http://app.petclinic.example/expert/v1/info", params, ExpertDoc.class, this,
                this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The stored draft replaces the in-memory map each time the screen becomes visible.
        // Anything changed only in memory would be lost, which is why every mutation calls
        // saveParams.
        mInfoMap = Config.getEditInfo(this, "doctor_info");
        if (mInfoMap == null) {
            mInfoMap = new HashMap<String, String>();
        }
        setupView();
    }

    private void setupView() {
        // With an empty draft, the labels keep the text and colour defined in the layout.
        if (mInfoMap == null || mInfoMap.size() == 0) {
            return;
        }

        mPictureId = mInfoMap.get(PICTURE_ID);
        // setup preview
        String filePath = mInfoMap.get(FILE_PATH);
        if (!TextUtils.isEmpty(filePath)) {
            // setPreview also writes FILE_PATH back and saves the map, which here rewrites the
            // same value.
            setPreview(filePath);
        }
        
        // Only fields that have a value switch to text_color; empty fields keep the layout's
        // default styling.
        int colorText = getResources().getColor(R.color.text_color);
        String name = mInfoMap.get(NAME);
        if (!TextUtils.isEmpty(name)) {
            mNameText.setTextColor(colorText);
            mNameText.setText(name);
        }
        
        String location = mInfoMap.get(LOCATION);
        if (!TextUtils.isEmpty(location)) {
            mHospitalText.setTextColor(colorText);
            mHospitalText.setText(location);
        }

        String position = mInfoMap.get(POSITION);
        if (!TextUtils.isEmpty(position)) {
            mTitleText.setTextColor(colorText);
            mTitleText.setText(position);
        }

        String info = mInfoMap.get(DESCRIPTION);
        if (!TextUtils.isEmpty(info)) {
            mInfoText.setTextColor(colorText);
            mInfoText.setText(info);
        }

        String years = mInfoMap.get(WORK_YEARS);
        if (!TextUtils.isEmpty(years)) {
            mYearsText.setTextColor(colorText);
            mYearsText.setText(years);
        }
    }

    @Override
    public void onClick(View v) {
        // Each case chooses the request code, the title and hint string resources, and the current
        // value used to prefill the editor.
        int reqCode = 0, titleId = 0, hintId = 0;
        String content = "";
        Bundle args = new Bundle();
        Intent intent = new Intent(this, EditInfoActivity.class);
        intent.putExtra("mStatus", mStatus);
        switch (v.getId()) {
            case R.id.name_view:
                reqCode = REQUEST_CODE_NAME;
                titleId = R.string.doctor_name;
                hintId = R.string.hint_name_edit;
                content = mInfoMap.get(NAME);
                break;
            case R.id.hospital_view:
                reqCode = REQUEST_CODE_HOSPITAL;
                titleId = R.string.doctor_workplace;
                hintId = R.string.hint_hospital_edit;
                content =  mInfoMap.get(LOCATION);
                break;
            case R.id.years_view:
                reqCode = REQUEST_CODE_YEARS;
                titleId = R.string.doctor_years;
                hintId = R.string.hint_work_years;
                content = mInfoMap.get(WORK_YEARS);
                break;
            case R.id.title_view:
                reqCode = REQUEST_CODE_TITLE;
                titleId = R.string.doctor_position;
                hintId = R.string.hint_job_title_edit;
                content = mInfoMap.get(POSITION);
                // Only the title editor receives "itemsid" = 1. For this request code,
                // onActivityResult reads "itemsid" back and stores it as EXPERT_TYPE.
                args.putInt("itemsid", 1);
                break;
            case R.id.info_view:
                reqCode = REQUEST_CODE_INFO;
                titleId = R.string.doctor_education;
                hintId = R.string.hint_info_edit;
                content = mInfoMap.get(DESCRIPTION);
                break;
        }
        
        args.putString("title", getString(titleId));
        args.putString("hint", getString(hintId));
        args.putInt("requestCode", reqCode);
        // When there is no value, the "content" extra is left out entirely instead of being sent
        // as null or empty.
        if (!TextUtils.isEmpty(content)) {
            args.putString("content", content);
        }
        intent.putExtras(args);
        startActivityForResult(intent, reqCode);
    }

    /**
     * Builds the POST from the user id, the token, the uploaded picture id (sent as "ravatar") and
     * every map entry except the local photo keys. For example, {rname:"A", location:"B",
     * picture_id:"p1", file_path:"/x.jpg"} produces uid, DUID, ravatar=p1, rname=A and location=B.
     */
    private void submitInfo() {
        showProgress(R.string.submitting);
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(Config.getUserId(this)));
        params.put("DUID", Config.getUserToken(this));
        if (!TextUtils.isEmpty(mPictureId)) {
            params.put("ravatar", mPictureId);
        }

        for (String key : mInfoMap.keySet()) {
            // The comparison ignores case. Both local photo keys are dropped because the picture
            // id is already sent as "ravatar" and the file path exists only on the device.
            if (!key.equalsIgnoreCase(PICTURE_ID) && !key.equalsIgnoreCase(FILE_PATH)) {
                params.put(key, mInfoMap.get(key));
            }
        }

        NetworkRequest.post("https://app.petclinic.example/expert/v2/expertadd", params, ExpertDoc.class,
                new Response.Listener<ExpertDoc>() {
                    @Override
                    public void onResponse(ExpertDoc response) {
                        hideProgress();
                        if (response != null && response.data != null) {
                            ExpertInfo expertInfo = response.data.expert;
                            mStatus = expertInfo.status;
                            // Only status 0 counts as a successful submit. Any other status, or a
                            // response without data, shows the failure toast.
                            if (mStatus == 0) {
                                showReviewLayout();
                            } else {
                                Utils.showToast(DoctorInfoActivity.this, R.string.info_submit_fail);
                            }
                        } else {
                            Utils.showToast(DoctorInfoActivity.this, R.string.info_submit_fail);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        hideProgress();
                        Utils.showToast(DoctorInfoActivity.this, R.string.info_submit_fail);
                    }
                });
    }

    /**
     * Network callbacks can arrive after the activity has saved its state. commitAllowingStateLoss
     * avoids the exception a plain commit would throw in that case. The fragment instance is
     * created once and reused on later calls.
     */
    private void showReviewLayout() {
        if (isFinishing()) {
            return;
        }
        titleView.showRightText(false);
        if (fragment == null) {
            fragment = Fragment.instantiate(this, DoctorReviewFragment.class.getName());
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.container_layout, fragment, "review_layout");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Called by the review fragment's edit button. The fragment is found by the tag used in
     * showReviewLayout. Submit is shown again unless the status is 1.
     */
    public void hideReviewLayout() {
        Fragment frag = getSupportFragmentManager().findFragmentByTag("review_layout");
        if (frag != null) {
            FragmentManager fs = getSupportFragmentManager();
            FragmentTransaction transaction = fs.beginTransaction();
            transaction.remove(frag);
            transaction.commit();
            if (mStatus != 1) {
                titleView.showRightText(true);
            }
        }
    }

    /**
     * Opens the photo chooser provided by ImageUploadActivity. The id of a successful upload is
     * stored by onUploadSuccess below.
     */
    public void onImageButtonClicked(View view) {
        showPhotoChooser();
    }

    /**
     * A failed initial load only clears the progress indicator; the form stays usable with the
     * local draft.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
    }

    @Override
    public void onResponse(ExpertDoc response) {
        hideProgress();
        if (response != null && response.data != null) {
            ExpertInfo expertInfo = response.data.expert;
            if (expertInfo != null) {
                mStatus = expertInfo.status;
            }
            if (expertInfo != null && !TextUtils.isEmpty(expertInfo.rname)) {
                mExpertId = expertInfo.eid;
                if (mStatus == 1) {
                    titleView.showRightText(false);
                }
                showReviewLayout();
                // An existing local draft takes precedence over the server values.
                if (mInfoMap.size() == 0) {
                    mInfoMap.put(NAME, expertInfo.rname);
                    mInfoMap.put(LOCATION, expertInfo.location);
                    mInfoMap.put(WORK_YEARS, expertInfo.workyears);
                    mInfoMap.put(POSITION, expertInfo.position);
                    mInfoMap.put(DESCRIPTION, expertInfo.introduction);
                    saveParams();
                }
            }
        }
    }

    @Override
    protected void setPreview(String filePath) {
        ImageButton imageView = (ImageButton) this.findViewById(R.id.btn_photo);
        // Preview width is the screen width minus twice dp2px(64). For example, on a 1080px screen
        // where dp2px(64) is 192, the width is 1080 - 384 = 696px.
        int width = getResources().getDisplayMetrics().widthPixels - dp2px(64) * 2;
        Utils.setPreview(filePath, imageView, width);
        // The path is stored so that setupView can restore the preview on the next onStart.
        mInfoMap.put(FILE_PATH, filePath);
        saveParams();
    }

    @Override
    protected void onUploadSuccess(String pid) {
        // The id is kept in a field so submitInfo can send it, and in the map so it survives the
        // reload in onStart.
        mPictureId = pid;
        mInfoMap.put(PICTURE_ID, pid);
        saveParams();
    }

    @Override
    protected void onUploadFail() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with RESULT_CODE_INFO and non-null data are applied; a cancelled edit
        // changes nothing.
        if (resultCode == EditInfoActivity.RESULT_CODE_INFO && data != null) {
            String content = data.getStringExtra("content");
            String key = "key";
            int color = getResources().getColor(R.color.text_color);
            switch (requestCode) {
                case REQUEST_CODE_NAME:
                    mNameText.setTextColor(color);
                    mNameText.setText(content);
                    key = NAME;
                    mInfoMap.put(NAME, content);
                    break;

                case REQUEST_CODE_HOSPITAL:
                    mHospitalText.setTextColor(color);
                    mHospitalText.setText(content);
                    key = LOCATION;
                    mInfoMap.put(LOCATION, content);
                    break;

                case REQUEST_CODE_TITLE:
                    String tpye = data.getStringExtra("itemsid");
                    mTitleText.setTextColor(color);
                    mTitleText.setText(content);
                    key = POSITION;
                    mInfoMap.put(POSITION, content);
                    mInfoMap.put(EXPERT_TYPE, tpye);
                    break;

                case REQUEST_CODE_INFO:
                    mInfoText.setTextColor(color);
                    mInfoText.setText(content);
                    key = DESCRIPTION;
                    mInfoMap.put(DESCRIPTION, content);
                    break;

                case REQUEST_CODE_YEARS:
                    mYearsText.setTextColor(color);
                    mYearsText.setText(content);
                    key = WORK_YEARS;
                    mInfoMap.put(WORK_YEARS, content);
                    break;
            }

            // When the status is 1, title edits are sent immediately. The request uses key
            // (POSITION's value "position") as the type and the new text as the data, and its
            // response only clears progress.
            if (mStatus == 1 && requestCode == REQUEST_CODE_TITLE) {
                showProgress(R.string.submitting);
                Map<String, String> params = new HashMap<String, String>();
                params.put("eid", String.valueOf(mExpertId));
                params.put("DUID", Config.getUserToken(this));
                params.put("type", key);
                params.put("infodata", content);

                NetworkRequest.post("https://app.petclinic.example/expert/v1/expertupdate", params,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                hideProgress();
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                hideProgress();
                            }

                        });
            }

            // The draft is saved for every accepted result, whether or not the server update ran.
            saveParams();
        }
    }

    /**
     * An empty map is never written, so an empty draft cannot overwrite stored data.
     */
    private void saveParams() {
        if (mInfoMap != null && mInfoMap.size() > 0) {
            Config.saveEditInfo(this, "doctor_info", mInfoMap);
        }
    }
}
