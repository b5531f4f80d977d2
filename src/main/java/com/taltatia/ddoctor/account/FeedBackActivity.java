/*
 * Collects free-text feedback and posts it, together with device and app details, to a feedback
 * endpoint, then reports the outcome in toasts. The title bar's right text triggers onClick, which
 * rejects blank input or calls sendFeedback. sendFeedback shows a progress dialog and posts the
 * form through NetworkRequest, with this activity as both the success and the error listener.
 * onResponse or onErrorResponse then reports the result and dismisses the dialog, which exists
 * only once sendFeedback has run.
 */
package com.taltatia.ddoctor.account;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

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

public class FeedBackActivity extends BaseActivity implements
		View.OnClickListener, Response.Listener<String>, Response.ErrorListener {

	private ProgressingDialog mProgress;
	private EditText mEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		final BaseTitleBar titleView = (BaseTitleBar) findViewById(R.id.title_bar);
		titleView.setTitle(R.string.feed_back);
		titleView.setRightViewText(R.string.send);
		titleView.setRightTextOnClick(this);
		mEditText = (EditText) findViewById(R.id.edit_content);
	}

	@Override
	public void onClick(View v) {
		String feedback = mEditText.getText().toString().trim();
		if (TextUtils.isEmpty(feedback))
			Utils.showToast(this, R.string.edit_feedback_tip);
		else
			sendFeedback(feedback);
	}

	private void sendFeedback(String content) {
		// The dialog is created lazily and reused, so repeated sends share one dialog.
		if (mProgress == null)
			mProgress = new ProgressingDialog(this);
		mProgress.setMessage(getString(R.string.send));
		mProgress.show();
		String url = "http://api.petclinic.example/app/v1/feedback";
		String versionName = Utils.getVersionName(this);
		String duid = Config.getUserToken(this);
		Map<String, String> param = new HashMap<String, String>();
		// These are the form fields sent with the post; DUID carries the user token from Config.
		param.put("DUID", duid);
		param.put("content", content);
		param.put("os", "android");
		param.put("os_version", Build.VERSION.RELEASE);
		param.put("device", Utils.getDeviceName());
		param.put("version", versionName);

		NetworkRequest.post(url, param, this, this);

	}

	@Override
	public void onErrorResponse(VolleyError error) {
		Utils.showToast(this, R.string.network_invalid);
		// Dismissing needs mProgress, which sendFeedback created before posting.
		mProgress.dismiss();
	}

	@Override
	public void onResponse(String response) {
		if (!TextUtils.isEmpty(response)) {
			try {
				JSONObject jObj = new JSONObject(response);
				// optInt returns 0 when errNo is absent or not numeric, so a response such as {}
				// counts as success.
				int errNo = jObj.optInt("errNo");
				if (errNo == 0) {
					Utils.showToast(this, R.string.feedback_success);
					// The screen closes only on success; on failure the typed text stays for
					// another try.
					finish();
				} else
					Utils.showToast(
							this,
							jObj.optString("errstr",
									getString(R.string.feedback_fail)));
			} catch (JSONException e) {
				Utils.showToast(this, R.string.feedback_fail);
			}

		} else {
			Utils.showToast(this, R.string.feedback_fail);
		}
		// Every path through onResponse reaches this line, including a JSON parse failure, so the
		// dialog closes after any reply.
		mProgress.dismiss();

	}

}
