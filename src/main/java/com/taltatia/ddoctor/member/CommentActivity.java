/*
 * Screen where the user rates and writes a comment on either an expert or a hospital, chosen by
 * the comment_type extra read in onCreate. The title bar's submit button calls submit, which
 * checks the rating and text, shows a progress dialog and posts the form. The activity itself
 * receives the reply through onResponse or onErrorResponse, and both dismiss that dialog. Only a
 * reply whose errNo is 0 sets RESULT_CODE_FINISH and closes the screen.
 */
package com.taltatia.ddoctor.member;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.taltatia.ddoctor.view.ProgressingDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity
        implements RatingBar.OnRatingBarChangeListener, Response.Listener<String>, Response.ErrorListener {

    public static final String KEY_COMMENT_TYPE = "comment_type";

    /**
     * Result code handed back to the caller only after the server reports success.
     */
    public static final int RESULT_CODE_FINISH = 10045;

    public static final int TYPE_HOSPITAL = 11;
    public static final int TYPE_EXPERT = 12;

    /**
     * Any value other than TYPE_EXPERT is treated as a hospital comment, both when reading the id
     * and when building the request.
     */
    private int mType;

    private int mExpertId;
    private int mHospitalId;

    /**
     * Last rating from the bar; it stays 0 until the rating changes, and submit treats 0 as no
     * rating given.
     */
    private float mRate;

    private EditText mEditText;
    private ProgressingDialog mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* content view */
        setContentView(R.layout.activity_comment);

        BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
        titleView.setTitle(getString(R.string.search_netfriend_evaluate));
        titleView.setRightViewText(R.string.submit);
        titleView.setRightOnClick(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }

        });

        RatingBar ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(this);
        mEditText = (EditText) findViewById(R.id.edit_comment);

        // The id key read depends on the type: expert_id for experts, hospital_id for everything
        // else.
        Bundle extras = getIntent().getExtras();
        mType = extras.getInt(KEY_COMMENT_TYPE);
        if (mType == TYPE_EXPERT) {
            mExpertId = extras.getInt("expert_id");
        } else {
            mHospitalId = extras.getInt("hospital_id");
        }
    }

    private void submit() {
        // A rating of exactly 0 blocks submission; the comment text is checked only after the
        // rating passes.
        if (mRate == 0.0f) {
            Utils.showToast(this, R.string.rate_empty_tip);
        } else {
            String content = mEditText.getText().toString();
            if (TextUtils.isEmpty(content)) {
                Utils.showToast(this, R.string.comment_empty_tip);
            } else {
                // The dialog is created on the first submission and reused for later ones.
                if (mProgress == null) {
                    mProgress = new ProgressingDialog(this);
                    mProgress.setMessage(getString(R.string.submitting));
                }
                mProgress.show();

                Map<String, String> params = new HashMap<String, String>();
                params.put("content", content);
                if (mType == TYPE_EXPERT) {
                    params.put("eid", String.valueOf(mExpertId));
                } else {
                    params.put("hid", String.valueOf(mHospitalId));
                }
                // The rating is cast to int, dropping any fraction, so 3.5 is sent as 3.
                params.put("rate", String.valueOf((int) mRate));
                // DUID carries the stored user token.
                params.put("DUID", Config.getUserToken(this));

                String url;
                if (mType == TYPE_EXPERT) {
                    url = "http://service.example/expert/v2/commentadd";
                } else {
                    url = "http://service.example/hospital/v1/commentadd";
                }

                // The activity is passed as both the success and the error listener, so the reply
                // lands in onResponse or onErrorResponse.
                NetworkRequest.post(url, params, this, this);
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        int resId;
        // Lost connectivity gets its own message; every other failure shows the generic comment
        // failure.
        if (!Utils.isNetworkConnected(this)) {
            resId = R.string.network_invalid;
        } else {
            resId = R.string.comment_fail;
        }
        Utils.showToast(this, resId);
        mProgress.dismiss();
    }

    @Override
    public void onResponse(String response) {
        mProgress.dismiss();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject obj = new JSONObject(response);
                // A missing errNo defaults to -1, so only an explicit 0 counts as success.
                int errno = obj.optInt("errNo", -1);
                if (errno == 0) {
                    Utils.showToast(this, R.string.comment_success);
                    setResult(RESULT_CODE_FINISH);
                    finish();
                } else {
                    Utils.showToast(this, R.string.comment_fail);
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON is reported the same way as a server error.
                Utils.showToast(this, R.string.comment_fail);
            }
        } else {
            Utils.showToast(this, R.string.comment_fail);
        }
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Every change is stored, whether it came from the user or from code.
        mRate = rating;
    }

}
