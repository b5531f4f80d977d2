/*
 * Collects the SMS code and a new password for the phone number passed in, then posts them to one
 * endpoint whether the user is registering or resetting. On success it stores the returned token,
 * the phone and the user JSON, broadcasts a logged-in event and closes the flow; on failure it
 * shows the server's message or a network error. The "code_type" extra only changes the title and
 * the success toast.
 */
package com.taltatia.ddoctor.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.event.LoginStatusChangeEvent;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 输入短信验证码和密码：注册新账号或重置密码，成功后登录
 */
public class ValidateCodeActivity extends BaseActivity implements Response.Listener<String>, Response.ErrorListener {

    private String mPhoneNum;
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_code);
        mPhoneNum = getIntent().getStringExtra("phone_number");
        // A missing "code_type" extra falls back to registration.
        mType = getIntent().getIntExtra("code_type", PhoneNumberActivity.TYPE_REGISTER);
        setTitle(mType == PhoneNumberActivity.TYPE_REGISTER ? R.string.register : R.string.reset_password);
        ((TextView) findViewById(R.id.label_tips)).setText(getString(R.string.vcode_sent_tip, mPhoneNum));
        setRightViewText(R.string.submit);
    }

    @Override
    public void onRightViewClicked(View v) {
        String code = ((EditText) findViewById(R.id.edit_code)).getText().toString().trim();
        String password = ((EditText) findViewById(R.id.edit_password)).getText().toString().trim();
        // Checks run in order, so an empty code is reported before an empty password, and in
        // either case no request goes out.
        if (TextUtils.isEmpty(code)) {
            Utils.showToast(this, R.string.tip_code);
        } else if (TextUtils.isEmpty(password)) {
            Utils.showToast(this, R.string.tip_password);
        } else {
            showProgress(R.string.submitting);
            Map<String, String> params = new HashMap<String, String>();
            params.put("phone", mPhoneNum);
            params.put("vcode", code);
            // Only the MD5 hash of the trimmed password is sent.
            params.put("passwd", Utils.md5(password));
            NetworkRequest.post("https://app.service.example/user/v1/password", params, this, this);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Both callbacks hide the progress shown on submit, whatever the outcome.
        hideProgress();
        // Connectivity picks the message: online means the server failed, offline means the
        // network is unavailable.
        Utils.showToast(this, Utils.isNetworkConnected(this) ? R.string.server_error : R.string.network_invalid);
    }

    @Override
    public void onResponse(String response) {
        hideProgress();
        try {
            JSONObject json = new JSONObject(response);
            // A missing errNo counts as -1, so only an explicit 0 is success.
            if (json.optInt("errNo", -1) != 0) {
                Utils.showToast(this, json.optString("errstr", getString(R.string.server_error)));
                return;
            }
            // A missing "data" object throws here, before anything is saved, and ends in the
            // generic server-error toast.
            JSONObject data = json.getJSONObject("data");
            Config.saveUserToken(this, data.optString("DUID"));
            Config.saveUserPhone(this, mPhoneNum);
            Config.saveUserInfo(this, data.getJSONObject("user").toString());
            Utils.showToast(this, mType == PhoneNumberActivity.TYPE_REGISTER ? R.string.regist_success : R.string.password_reset_success);
            // Listeners on the default EventBus learn of the login before this screen closes.
            EventBus.getDefault().post(new LoginStatusChangeEvent(true));
            // 关闭输入手机号的页面
            DogDoctor.getInstance().exit();
            finish();
        } catch (JSONException e) {
            Utils.showToast(this, R.string.server_error);
        }
    }
}
