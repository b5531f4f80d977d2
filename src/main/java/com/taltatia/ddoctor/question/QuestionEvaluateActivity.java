/*
 * Collects a text evaluation and a whole-star rating for one answer, posts them with the user
 * token, and hands them back to the calling screen on success. createIntent packs the answer and
 * question ids into extras that onCreate reads back into fields. The submit button in the title
 * bar runs isValidate first and only then doSubmit, which posts the map from buildRequest with
 * this activity as both success and error listener. onResponse then checks the server's error
 * number before returning the content and rate as the result.
 */
package com.taltatia.ddoctor.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.model.EmptyDate;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

public class QuestionEvaluateActivity extends BaseActivity implements Response.Listener<EmptyDate>, Response.ErrorListener {

    private EditText mEvaluationContent;
    private RatingBar mRatingBar;
    private long answerId;
    private long qid;

    public static final String RESULT_CONTENT = "content";
    public static final String RESULT_RATE = "rate";

    /**
     * The extra keys "answerid" and "qid" must match the ones read in onCreate. The result set in
     * onResponse reaches only a caller that started this activity for a result.
     */
    public static Intent createIntent(Context context, long answerId, long qid) {
        Bundle extra = new Bundle();
        Intent intent = new Intent(context, QuestionEvaluateActivity.class);
        extra.putLong("answerid", answerId);
        extra.putLong("qid", qid);
        intent.putExtras(extra);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_evaluate);
        // Without extras, both ids keep the field default 0 and are posted as "0".
        if (getIntent().getExtras() != null) {
            qid = getIntent().getExtras().getLong("qid");
            answerId = getIntent().getExtras().getLong("answerid");
        }
        setTitle(R.string.question_evaluate_title);
        initViews();
        Button button = Utils.generateButton(this, R.string.submit);
        setRightView(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isValidate()) {
                    doSubmit();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        mRatingBar = (RatingBar) findViewById(R.id.evaluate_bar);
        // A step of 1 keeps the rating whole, so the int casts in buildRequest and onResponse lose
        // nothing; a rating of 3.0 is sent as "3".
        mRatingBar.setStepSize(1);
        mEvaluationContent = (EditText) findViewById(R.id.evaluate_content);
    }

    public void onLoginButtonClicked(View v) {
        Toast.makeText(this, "Login", Toast.LENGTH_SHORT).show();
    }

    private HashMap<String, String> buildRequest() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("DUID", Config.getUserToken(this));
        map.put("qid", String.valueOf(qid));
        map.put("auid", String.valueOf(answerId));
        map.put("content", mEvaluationContent.getText().toString());
        map.put("rate", String.valueOf((int) mRatingBar.getRating()));
        return map;
    }

    private void doSubmit() {
        String url = "https://api.petclinic.example/reply/v1/evaluate";
        HashMap<String, String> param = buildRequest();
        NetworkRequest.post(url, param, EmptyDate.class, this, this);
    }

    @Override
    public void onResponse(EmptyDate response) {
        // An errNo of 0 means success. Any other value shows the server's errstr and leaves the
        // screen open, so the user can resubmit.
        if (response.errNo == 0) {
            Utils.showToast(this, R.string.evaluate_commit_success);
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // Content and rate are read again from the views when the response arrives, not taken
            // from the posted map.
            int rate = (int) mRatingBar.getRating();
            bundle.putString(RESULT_CONTENT, mEvaluationContent.getText().toString());
            bundle.putInt(RESULT_RATE, rate);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            Utils.showToast(this, response.errstr);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Network and parse failures show one generic message and keep the screen open.
        Utils.showToast(this, R.string.evaluate_commit_failed);
    }

    /**
     * Content is checked before rating, so when both are missing only the content prompt shows. A
     * rating below 1 means no star is selected.
     */
    public boolean isValidate() {
        boolean result = false;
        if (TextUtils.isEmpty(mEvaluationContent.getText())) {
            Utils.showToast(this, R.string.input_evaluate_content);
        } else if (mRatingBar.getRating() < 1) {
            Utils.showToast(this, R.string.input_evaluate_rate);
        } else {
            result = true;
        }
        return result;
    }
}
