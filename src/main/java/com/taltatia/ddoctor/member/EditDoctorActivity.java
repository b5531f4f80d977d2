/*
 * Lets the signed-in user fill in and send a doctor application, then shows how its review stands.
 * onCreate builds the form and posts the user id to the info endpoint. onResponse fills the form
 * from the server record only when no local draft exists, maps the numeric status, and swaps the
 * form for a ReviewStatusView. onStop saves the current fields as a draft under one key and
 * onStart restores it, so unsent edits outlive the activity. mVerifyStatus is -1 while editing,
 * and the title-bar button either submits or, while a status is shown, returns to editing.
 */
package com.taltatia.ddoctor.member;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.ExpertDoc;
import com.taltatia.ddoctor.model.ExpertInfo;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ProgressingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditDoctorActivity extends ImageUploadActivity implements
        Response.Listener<ExpertDoc>, Response.ErrorListener {

    /**
     * These keys are shared by the draft, the server values restored in onResponse and the
     * submitted form, so changing one string breaks the round trip between them.
     */
    private static final String DESCRIPTION = "introduction";
    private static final String TAG_SKILL = "skill";
    private static final String EDUCATION = "education";

    /**
     * Used as form keys; onResponse puts server values under them before restoreEditInfo hands the
     * map to InfoGroupView.restoreStates.
     */
    public static final String POSITION = "position";
    public static final String LOCATION = "location";
    public static final String PHONE = "phone";
    public static final String NAME = "rname";
    public static final String WORK_YEARS = "workyears";

    /**
     * Key under which onStop saves the unsent form and onStart and onResponse read it back.
     */
    private static final String EDITINFO_KEY_DOCTOR = "doctor_info";

    private static final String EXPERTS_INFO = "https://app.clinic.example/expert/v1/info";
    private static final String EXPERTS_SUBMIT = "https://app.clinic.example/expert/v2/expertadd";

    // Verification states shown by ReviewStatusView
    private static final int VERIFY_STATUS_REVIEWING = 100;
    /**
     * onResponse maps server status 0 to REVIEWING and 1 to OK, and anything else, for example 2,
     * to DENIED, before ReviewStatusView receives it.
     */
    private static final int VERIFY_STATUS_OK = 101;
    private static final int VERIFY_STATUS_DENIED = 102;

    /**
     * -1 means the form is in edit mode; any other value means a status view replaces the form,
     * and the submit listener branches on this.
     */
    private int mVerifyStatus = -1;

    private Button mSubmitButton;

    private OptionsGroupView mSkillOptionView;
    private EducationView mEducationView;
    private InfoGroupView mInfoGroupView;

    private EditText mIntroEdit;

    private ReviewStatusView mVerifyView;

    private ScrollView mScrollView;

    /**
     * Set only by onUploadSuccess; while it is null or empty, submit leaves out ravatar.
     */
    private String mPictureId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_join);
        setTitle(R.string.doctor_apply);
        mSubmitButton = Utils.generateButton(this, R.string.submit);
        mSubmitButton.setOnClickListener(mSubmitClickListener);
        setRightView(mSubmitButton);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mEducationView = (EducationView) findViewById(R.id.edu_view);
        mInfoGroupView = (InfoGroupView) findViewById(R.id.input_layout);
        mIntroEdit = (EditText) findViewById(R.id.edit_intro);
        // The option views receive their tag lists here, before onStart or the server response try
        // to select tags in them.
        initOptions();
        request();
    }

    /**
     * Splits the configured tags by subType: 5 feeds the education chooser and 4 feeds the skill
     * checkboxes. A view is only made visible when it receives at least one tag, and an empty or
     * null tag list returns before either view is touched.
     */
    private void initOptions() {
        mSkillOptionView = (OptionsGroupView) findViewById(R.id.cate_group_view);
        List<TagItem> tagList = Config.getItemTags(this);
        if (tagList == null || tagList.size() == 0) {
            return;
        }
        List<TagItem> educations = new ArrayList<TagItem>();
        for (TagItem item : tagList) {
            if (item.subType == 5) {
                educations.add(item);
            }
        }
        if (educations.size() > 0) {
            mEducationView.setTitleList(educations);
            mEducationView.setVisibility(View.VISIBLE);
        }

        List<TagItem> skills = new ArrayList<TagItem>();
        for (TagItem item : tagList) {
            if (item.subType == 4) {
                skills.add(item);
            }
        }
        if (skills.size() > 0) {
            mSkillOptionView.setTags(skills);
            mSkillOptionView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity returns to the front, overwriting the views with what onStop
        // last saved.
        Map<String, String> params = Config.getEditInfo(this, EDITINFO_KEY_DOCTOR);
        if (params != null && params.size() > 0) {
            restoreEditInfo(params);
        }
    }

    private void request() {
        showLoadingView();
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(Config.getUserId(this)));
        NetworkRequest.post(EXPERTS_INFO, params, ExpertDoc.class, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On failure only the loading view is removed, so the form stays editable with
        // mVerifyStatus still -1.
        hideLoadingView();
    }

    @Override
    public void onResponse(ExpertDoc response) {
        hideLoadingView();
        if (response == null || response.data == null) {
            return;
        }
        ExpertInfo expert = response.data.expert;
        // A record without a real name counts as no application, so the form stays in edit mode.
        if (expert == null || TextUtils.isEmpty(expert.rname)) {
            return;
        }
        // Server values fill the form only when getEditInfo returns null, so a saved draft wins
        // over the server copy.
        if (Config.getEditInfo(this, EDITINFO_KEY_DOCTOR) == null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put(NAME, expert.rname);
            if (!TextUtils.isEmpty(expert.location)) {
                params.put(LOCATION, expert.location);
            }
            if (!TextUtils.isEmpty(expert.position)) {
                params.put(POSITION, expert.position);
            }
            if (!TextUtils.isEmpty(expert.workyears)) {
                params.put(WORK_YEARS, expert.workyears);
            }
            if (!TextUtils.isEmpty(expert.phone)) {
                params.put(PHONE, expert.phone);
            }
            if (!TextUtils.isEmpty(expert.education)) {
                params.put(EDUCATION, expert.education);
            }
            if (!TextUtils.isEmpty(expert.skill)) {
                params.put(TAG_SKILL, expert.skill);
            }
            if (!TextUtils.isEmpty(expert.introduction)) {
                params.put(DESCRIPTION, expert.introduction);
            }
            restoreEditInfo(params);
        }
        // Whenever a named record arrives, the status view is shown, for example status 1 gives
        // VERIFY_STATUS_OK with the server's verifyinfo as its message.
        int status = expert.status;
        mVerifyStatus = status == 0 ? VERIFY_STATUS_REVIEWING
                : (status == 1 ? VERIFY_STATUS_OK : VERIFY_STATUS_DENIED);
        setVerifyStatus(expert.verifyinfo);
    }

    private void submit() {
        // An empty form or a blank real name stops here with a toast and sends nothing.
        Map<String, String> hashMap = getParameters();
        if (hashMap == null || hashMap.size() == 0
                || TextUtils.isEmpty(hashMap.get(NAME))) {
            Utils.showToast(this, R.string.doctor_name_invalid);
            return;
        }

        // The inherited dialog is created on first use and reused for later submits.
        if (mProgress == null) {
            mProgress = new ProgressingDialog(this);
        }
        mProgress.setMessage(getString(R.string.submitting));
        mProgress.show();

        // uid and the token go in first and the form values are copied after, so a form key equal
        // to uid, DUID or ravatar would replace them.
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", String.valueOf(Config.getUserId(this)));
        params.put("DUID", Config.getUserToken(this));
        if (!TextUtils.isEmpty(mPictureId)) {
            params.put("ravatar", mPictureId);
        }

        for (String key : hashMap.keySet()) {
            params.put(key, hashMap.get(key));
        }

        // Responses carrying no JSON errNo field count as success, since optInt returns 0; success
        // switches to the reviewing view without an error message. A nonzero code shows errstr or
        // the generic server error. The dialog is dismissed on every path, including an empty
        // body.
        NetworkRequest.post(EXPERTS_SUBMIT, params, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        int code = jObj.optInt("errNo");
                        if (code == 0) {
                            mVerifyStatus = VERIFY_STATUS_REVIEWING;
                            setVerifyStatus();
                        } else {
                            String msg = jObj.optString("errstr",
                                    getString(R.string.server_error));
                            Utils.showToast(EditDoctorActivity.this, msg);
                        }
                    } catch (JSONException e) {
                        Utils.showToast(EditDoctorActivity.this,
                                R.string.server_error);
                    }
                }
                mProgress.dismiss();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                int tipId = R.string.server_error;
                // A lost connection gets its own message; any other failure shows the generic
                // server error.
                if (!Utils.isNetworkConnected(EditDoctorActivity.this)) {
                    tipId = R.string.network_invalid;
                }
                Utils.showToast(EditDoctorActivity.this, tipId);
                mProgress.dismiss();

            }
        });
    }

    /**
     * Collects the form: InfoGroupView values first, then the education itemId, the joined skill
     * list and the introduction, each later entry overriding an earlier one with the same key.
     * Empty values are left out, so the result may be an empty map but is never null.
     */
    private Map<String, String> getParameters() {
        Map<String, String> params = new HashMap<String, String>();
        Map<String, String> hashMap = mInfoGroupView.getParams();
        if (hashMap != null && hashMap.size() > 0) {
            for (String key : hashMap.keySet()) {
                params.put(key, hashMap.get(key));
            }
        }
        TagItem educationTag = mEducationView.getSelectedTag();
        if (educationTag != null) {
            params.put(EDUCATION, educationTag.itemId);
        }
        String skill = Utils.list2String(mSkillOptionView.getSelectedTags());
        if (!TextUtils.isEmpty(skill)) {
            params.put(TAG_SKILL, skill);
        }
        String introduction = mIntroEdit.getText().toString();
        if (!TextUtils.isEmpty(introduction)) {
            params.put(DESCRIPTION, introduction);
        }
        return params;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a non-empty form is saved; if every field is cleared, the earlier draft stays
        // stored and returns on the next start.
        Map<String, String> params = getParameters();
        if (params != null && params.size() > 0) {
            Config.saveEditInfo(this, EDITINFO_KEY_DOCTOR, params);
        }
    }

    /**
     * Each part is set only when its key has a non-empty value; parts missing from the map keep
     * their current content.
     */
    private void restoreEditInfo(Map<String, String> params) {
        mInfoGroupView.restoreStates(params);

        String educationTag = params.get(EDUCATION);
        if (!TextUtils.isEmpty(educationTag)) {
            mEducationView.setTagId(educationTag);
        }

        String skills = params.get(TAG_SKILL);
        if (!TextUtils.isEmpty(skills)) {
            mSkillOptionView.restoreCheckbox(skills);
        }

        String info = params.get(DESCRIPTION);
        if (!TextUtils.isEmpty(info)) {
            mIntroEdit.setText(info);
        }
    }

    private void setVerifyStatus() {
        setVerifyStatus(null);
    }

    /**
     * Shows the review state in place of the form. The view is detached from any earlier parent
     * first, because addView on a view that already has a parent throws. The button text becomes
     * edit, and mVerifyStatus is no longer -1, so the next click calls setEditStatus.
     */
    private void setVerifyStatus(String error) {
        if (mVerifyView == null) {
            mVerifyView = new ReviewStatusView(this);
        }
        ViewParent viewParent = mVerifyView.getParent();
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeView(mVerifyView);
        }
        mScrollView.setVisibility(View.GONE);
        mVerifyView.setVerifyStatus(mVerifyStatus, error);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // Margins are given in dp and converted to pixels for the current screen.
        lp.setMargins(dp2px(40), dp2px(55), dp2px(40), dp2px(12));
        mRootView.addView(mVerifyView, lp);
        mVerifyView.setVisibility(View.VISIBLE);
        mSubmitButton.setText(R.string.edit);
    }

    /**
     * Reverses setVerifyStatus: detaches the status view, shows the form again and resets the
     * status to -1 so the next click submits. It does nothing if no status view was ever created.
     */
    private void setEditStatus() {
        if (mVerifyView == null) {
            return;
        }

        ViewParent viewParent = mVerifyView.getParent();
        if (viewParent != null) {
            ((ViewGroup) viewParent).removeView(mVerifyView);
        }
        mScrollView.setVisibility(View.VISIBLE);
        mSubmitButton.setText(R.string.submit);
        mVerifyStatus = -1;
    }

    private final View.OnClickListener mSubmitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mVerifyStatus == -1) {
                submit();
            } else {
                setEditStatus();
            }
        }
    };

    @Override
    protected void setPreview(String filePath) {
        findViewById(R.id.label_upload).setVisibility(View.GONE);
        ImageView imageView = (ImageView) findViewById(R.id.image_view);
        // The preview fills the screen width minus 10dp on each side, for example 1080 px at
        // density 3 gives 1080 − 60 = 1020 px.
        int width = getResources().getDisplayMetrics().widthPixels
                - dp2px(10) * 2;
        Utils.setPreview(filePath, imageView, width);
    }

    @Override
    protected void onUploadFail() {

    }

    @Override
    protected void onUploadSuccess(String pid) {
        // The id is kept until the next submit, which sends it as ravatar.
        mPictureId = pid;
    }

    public void onImageClicked(View v) {
        // Opens the photo chooser inherited from ImageUploadActivity.
        showPhotoChooser();
    }
}
