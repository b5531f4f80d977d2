/*
 * Shows a dialog where the asker gives the doctor who answered a whole-star rating and a text
 * comment, then posts both to the evaluate endpoint. The layout is built in code. The submit
 * button runs submit(), which checks the input, disables the button, and sends the request. The
 * result reaches the caller only through the OnEvaluateListener given at construction, which must
 * not be null. The dialog closes itself only when the server reports success.
 */
package com.taltatia.ddoctor.question;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The asker rates the doctor who answered (1-5 stars and a comment) and sends it.
 */
public class EvaluateDialog extends Dialog {

    /**
     * Callback for the outcome of one submission; exactly one of the two methods runs per request
     * that is sent.
     */
    public interface OnEvaluateListener {
        void onEvaluateSuccess(int rate, String content);

        /**
         * Receives the server's errstr text, or the evaluate_commit_failed string when the
         * response can't be parsed or the request fails.
         */
        void onEvaluateFail(String s);
    }

    /**
     * Supplies the qid and auid sent with the evaluation, and the name shown in the title.
     */
    private final Reply mDoctorInfo;
    private final OnEvaluateListener mListener;
    private final RatingBar mRatingBar;
    private final EditText mContentEdit;
    private final Button mSubmitButton;

    public EvaluateDialog(Context context, Reply doctorInfo, OnEvaluateListener listener) {
        super(context);
        mDoctorInfo = doctorInfo;
        mListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Converts 16dp to pixels. For example, a density of 2.0 gives 32 px of padding on each
        // side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(context);
        // The doctor's name is appended after a space only when it is non-empty, so a missing name
        // leaves just the title string.
        titleView.setText(context.getString(R.string.question_evaluate_title)
                + (TextUtils.isEmpty(doctorInfo.name) ? "" : " " + doctorInfo.name));
        layout.addView(titleView);

        mRatingBar = new RatingBar(context);
        mRatingBar.setNumStars(5);
        // A step of 1 allows only whole stars, so the int cast in submit() drops no fraction: a
        // rating of 3.0 becomes 3.
        mRatingBar.setStepSize(1);
        layout.addView(mRatingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mContentEdit = new EditText(context);
        layout.addView(mContentEdit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mSubmitButton = new Button(context);
        mSubmitButton.setText(R.string.submit);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        layout.addView(mSubmitButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private void submit() {
        final String content = mContentEdit.getText().toString();
        // A rating of 0 means no star was chosen, and the check below rejects it.
        final int rate = (int) mRatingBar.getRating();
        // The content is checked before the rating, so when both are missing only the content
        // toast appears.
        if (TextUtils.isEmpty(content)) {
            Utils.showToast(getContext(), R.string.input_evaluate_content);
            return;
        }
        if (rate < 1) {
            Utils.showToast(getContext(), R.string.input_evaluate_rate);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("DUID", Config.getUserToken(getContext()));
        params.put("qid", String.valueOf(mDoctorInfo.qid));
        params.put("auid", String.valueOf(mDoctorInfo.auid));
        params.put("content", content);
        params.put("rate", String.valueOf(rate));
        // Disabling the button blocks a second submission while this one is in flight. Both
        // response paths enable it again.
        mSubmitButton.setEnabled(false);
        NetworkRequest.post("https://api.petclinic.example/reply/v1/evaluate", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mSubmitButton.setEnabled(true);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // A missing errNo is read as -1, so only an explicit 0 counts as success.
                    if (jObj.optInt("errNo", -1) == 0) {
                        // The dialog is dismissed before the listener runs, so the listener sees a
                        // closed dialog.
                        dismiss();
                        mListener.onEvaluateSuccess(rate, content);
                    } else {
                        mListener.onEvaluateFail(jObj.optString("errstr"));
                    }
                } catch (Exception e) {
                    // A body that is not valid JSON lands here and is reported with the generic
                    // failure text, not a server message.
                    mListener.onEvaluateFail(getContext().getString(R.string.evaluate_commit_failed));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mSubmitButton.setEnabled(true);
                mListener.onEvaluateFail(getContext().getString(R.string.evaluate_commit_failed));
            }
        });
    }
}
