/*
 * Collects a name, introduction and optional tag for a new circle, plus an optional picture
 * through the inherited photo chooser and upload, and posts them to the circle add endpoint.
 * Stored circle tags, when there are any, appear in a tag group whose taps fill the tag field. The
 * header submit button validates the fields, shows a progress dialog and sends the request. The
 * response callbacks close that dialog, and on errNo 0 the screen finishes with
 * RESULT_CODE_SUCCESS.
 */
package com.taltatia.ddoctor.circle;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.ImageUploadActivity;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.search.SearchLocationService;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ProgressingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleCreateActivity extends ImageUploadActivity implements
        OnTagClickedListener, Response.Listener<String>, Response.ErrorListener {
    /**
     * Set as the result on a successful create so the screen that started this one can tell it
     * succeeded.
     */
    public static final int RESULT_CODE_SUCCESS = 201;

    private EditText mNameEdit;
    private EditText mBriefEdit;
    private EditText mTagEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_create);
        setTitle(R.string.circle_create);

        Button btnSubmit = Utils.generateButton(this, R.string.submit_review);
        btnSubmit.setOnClickListener(mSubmitClickListener);
        setRightView(btnSubmit);

        mNameEdit = (EditText) findViewById(R.id.edit_text);
        mBriefEdit = (EditText) findViewById(R.id.brief_edit_text);
        mTagEdit = (EditText) findViewById(R.id.tag_edit_text);
        List<String> tags = Config.getCircleTags(this);
        if (tags != null && tags.size() > 0) {
            TagGroupView tagGroupView = (TagGroupView) findViewById(R.id.tag_group);
            tagGroupView.setTags(tags);
            tagGroupView.setOnTagClickedListener(this);
            tagGroupView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTagClicked(String tag) {
        // A tapped tag replaces whatever is in the tag field.
        mTagEdit.setText(tag);
    }

    public void onImageButtonClicked(View v) {
        showPhotoChooser();
    }

    /**
     * A field initializer, so it exists before onCreate attaches it to the submit button.
     */
    private final View.OnClickListener mSubmitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onSubmitButtonClicked();
        }
    };

    /**
     * Name and introduction are required and checked in that order after trimming; the tag may be
     * empty. For example, a name of "  Cats " becomes "Cats", while an introduction of only spaces
     * trims to empty and shows circle_brief_tip without sending anything.
     */
    private void onSubmitButtonClicked() {
        String name = mNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            Utils.showToast(this, R.string.circle_name_tip);
            return;
        }
        String tag = mTagEdit.getText().toString().trim();
        if (TextUtils.isEmpty(tag)) {
            tag = "";
        }
        String brief = mBriefEdit.getText().toString().trim();
        if (TextUtils.isEmpty(brief)) {
            Utils.showToast(this, R.string.circle_brief_tip);
            return;
        }

        submit(name, tag, brief);
    }

    @Override
    protected void onUploadSuccess(String pictureId) {

    }

    @Override
    protected void onUploadFail() {

    }

    @Override
    protected void setPreview(String filePath) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.image_view);
        // The preview size is 50 dp converted to pixels.
        Utils.setPreview(filePath, imageButton, dp2px(50));
    }

    private void submit(String name, String tag, String brief) {
        // The inherited progress dialog is created on the first submit and reused afterwards.
        if (mProgress == null) {
            mProgress = new ProgressingDialog(this);
            mProgress.setMessage(getString(R.string.circle_creating));
        }
        mProgress.show();

        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(this));
        params.put("name", name);
        params.put("introduction", brief);
        params.put("tags", tag);
        // A picture id is sent only when the inherited mPictureId is non-empty.
        if (!TextUtils.isEmpty(mPictureId)) {
            params.put("pid", mPictureId);
        }
        // Default city code when no location is known
        String cityCode = "010";
        SearchLocationService.GeoInfo geoInfo = Config.getGeoLocationInfo(this);
        // The stored location overrides the default only when it has a non-empty city code.
        if (geoInfo != null && !TextUtils.isEmpty(geoInfo.cityCode)) {
            cityCode = geoInfo.cityCode;
        }
        params.put("location", cityCode);

        NetworkRequest.post("http://app.vetservice.example/circle/v1/add", params, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Utils.showToast(this, R.string.circle_create_fail);
        // mProgress is non-null here because submit creates it before posting.
        mProgress.dismiss();
    }

    @Override
    public void onResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject jObj = new JSONObject(response);
                // A missing errNo reads as -1 and so counts as a failure. Any non-zero code shows
                // the server's errstr, or the generic failure text when errstr is absent; for
                // example, {"errNo":3,"errstr":"x"} shows x.
                int code = jObj.optInt("errNo", -1);
                if (code == 0) {
                    Utils.showToast(this, R.string.circle_create_success);
                    setResult(RESULT_CODE_SUCCESS);
                    finish();
                } else {
                    Utils.showToast(this, jObj.optString("errstr", getString(R.string.circle_create_fail)));
                }
            } catch (JSONException e) {
                Utils.showToast(this, R.string.circle_create_fail);
            }
        } else {
            Utils.showToast(this, R.string.circle_create_fail);
        }
        // Runs on every branch, including after finish, so the dialog closes whatever the reply
        // was.
        mProgress.dismiss();
    }
}
