/*
 * Runs a screen where the user asks for a verification code sent to a phone number, then submits
 * phone, code and a new password to the server. onValidateClicked posts the phone number with its
 * own inline listeners. When that reply carries errNo 0, it starts a 60-second countdown that
 * mHandler advances once per second while the code button stays disabled. onSubmitButtonClicked
 * checks the three fields, stores phone and password in fields and posts the request with this
 * activity as both listeners, so onResponse and onErrorResponse handle the outcome. On success the
 * stored phone and plain password go back to the caller in the result intent before the activity
 * finishes.
 */
package com.taltatia.ddoctor.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.base.ui.BaseTitleBar;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordResetActivity extends BaseActivity implements
        Response.Listener<String>, Response.ErrorListener {
    /**
     * Set by onSubmitButtonClicked before the request is sent and read back in onResponse to fill
     * the result intent. It holds the text as typed, not the value sent to the server.
     */
    String password;
    /**
     * Written at submit time, like password, so the success handler can return the number that was
     * actually submitted.
     */
    String phone;
    private EditText passwordEdit;
    private EditText phoneEditText;

    /**
     * The what code that marks countdown ticks, so removeMessages can cancel pending ticks without
     * touching any other message.
     */
    private static final int MSG_UPDATE = 123;
    /**
     * Number of one-second ticks the code button stays disabled after a successful code request.
     */
    private static final int COUNT_TIME = 60;
    /**
     * Seconds left on the countdown. It is reset to COUNT_TIME on each successful code request and
     * lowered by one on each tick.
     */
    private int mCount;
    private TextView mValidateButton;

    /**
     * Created on the thread that builds the activity, so ticks run there and can update the button
     * directly. Each tick lowers mCount and queues the next tick one second later until the count
     * reaches zero. Starting at 60, the label reads 59, 58 and so on, and after the sixtieth tick
     * the fetch label returns and the button is enabled again.
     */
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE) {
                mCount--;
                mValidateButton.setText(getString(R.string.resend_count, mCount));
                // Using <= rather than == also ends the chain if mCount is already at or below
                // zero when a tick arrives.
                if (mCount <= 0) {
                    mValidateButton.setText(R.string.fetch_validate_code);
                    mValidateButton.setEnabled(true);
                    // Drops any other tick still queued, so no second chain keeps counting once
                    // the button is back.
                    mHandler.removeMessages(MSG_UPDATE);
                }
                else {
                    // A fresh Message is built for each tick because the one being handled is
                    // recycled by the looper after handleMessage returns.
                    Message updateMsg = new Message();
                    updateMsg.what = MSG_UPDATE;
                    mHandler.sendMessageDelayed(updateMsg, 1000);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        BaseTitleBar titleBar = (BaseTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.forget_password);
        mValidateButton = (TextView) findViewById(R.id.btn_validate);
        phoneEditText = (EditText) findViewById(R.id.edit_phone);
        // Focus starts on the phone field, the first field that both the code request and the
        // submit check.
        phoneEditText.requestFocus();
        final ImageButton phoneClearBtn = (ImageButton) findViewById(R.id.phone_clear);
        // Shows the clear button only while the field holds text. The VISIBLE check skips
        // redundant calls as more characters are typed.
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                String str = phoneEditText.getText().toString();
                if (!TextUtils.isEmpty(str)) {
                    if (phoneClearBtn.getVisibility() != View.VISIBLE) {
                        phoneClearBtn.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    // INVISIBLE rather than GONE keeps the button's space, so the field does not
                    // shift when the button toggles.
                    phoneClearBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same clear-button toggle as the phone field, here for the verification code.
        final EditText codeEdit = (EditText) findViewById(R.id.edit_code);
        final ImageButton codeClearBtn = (ImageButton) findViewById(R.id.code_clear);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                String str = codeEdit.getText().toString();
                if (!TextUtils.isEmpty(str)) {
                    if (codeClearBtn.getVisibility() != View.VISIBLE) {
                        codeClearBtn.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    codeClearBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same toggle again for the password field. Submit still reads the text through
        // findViewById rather than this field.
        passwordEdit = (EditText) findViewById(R.id.edit_password);
        final ImageButton passwordClearBtn = (ImageButton) findViewById(R.id.password_clear);
        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                String str = passwordEdit.getText().toString();
                if (!TextUtils.isEmpty(str)) {
                    if (passwordClearBtn.getVisibility() != View.VISIBLE) {
                        passwordClearBtn.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    passwordClearBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Handles transport failures of the submit request only, because the code request has its own
     * error listener. It dismisses the progress shown at submit and shows a generic failure
     * message.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        hideProgress();
        Utils.showToast(this, R.string.password_reset_fail);
    }

    /**
     * Handles the reply to the submit request. A missing errNo reads as -1, so it counts as
     * failure. A nonzero code shows the server's errstr, or the local failure text if errstr is
     * absent. An empty or unparsable body shows the failure text.
     */
    @Override
    public void onResponse(String response) {
        // Hidden first, so every branch below, including the JSON error path, leaves no spinner
        // behind.
        hideProgress();

        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                int code = json.optInt("errNo", -1);

                if (code == 0) {
                    Utils.showToast(this, R.string.password_reset_success);

                    // Returns the phone and plain password with RESULT_CODE_FROM_FORGET to the
                    // activity that started this one. Both values come from the fields set at
                    // submit time.
                    Intent it = new Intent();
                    it.putExtra("phone", phone);
                    it.putExtra("passwd", password);
                    setResult(LoginActivity.RESULT_CODE_FROM_FORGET, it);
                    finish();
                }
                else {
                    String tip = json.optString("errstr", getString(R.string.password_reset_fail));
                    Utils.showToast(this, tip);
                }
            }
            catch (JSONException e) {
                Utils.showToast(this, R.string.password_reset_fail);
            }
        }
        else {
            Utils.showToast(this, R.string.password_reset_fail);
        }

    }

    // 验证码获取
    public void onValidateClicked(View view) {
        // This local phone shadows the field, so requesting a code does not change the number
        // returned on success.
        String phone = ((EditText) findViewById(R.id.edit_phone)).getText()
                .toString();
        if (TextUtils.isEmpty(phone)) {
            Utils.showToast(this, R.string.tip_phone_number);
            return;
        }

        // Either listener below hides this once the request completes.
        showProgress(R.string.vcode_request);

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        // This screen sends type 1, while the registration screen sends 0 to the same path.
        params.put("type", "1");
        // Uses inline listeners because the activity's own listener methods serve only the submit
        // request.
        NetworkRequest.post("http://app.petclinic.example/user/v2/registor", params,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        if (!TextUtils.isEmpty(response)) {
                            try {
                                JSONObject json = new JSONObject(response);
                                int code = json.optInt("errNo", -1);

                                if (code == 0) {
                                    Utils.showToast(
                                            PasswordResetActivity.this,
                                            R.string.vcode_success);
                                    mCount = COUNT_TIME;
                                    mValidateButton.setText(getString(R.string.resend_count, mCount));
                                    // Cancels a tick left from an earlier countdown before queuing
                                    // a new one. Without this, two chains would run and the label
                                    // would drop two seconds per second.
                                    mHandler.removeMessages(MSG_UPDATE);
                                    Message msg = new Message();
                                    msg.what = MSG_UPDATE;
                                    mHandler.sendMessageDelayed(msg, 1000);
                                    // Blocks new code requests until the handler enables the
                                    // button again at zero.
                                    mValidateButton.setEnabled(false);
                                }
                                else {
                                    String tip = json.optString("errstr", getString(R.string.vcode_fail_server));
                                    Utils.showToast(PasswordResetActivity.this, tip);
                                }
                            }
                            catch (JSONException e) {
                                Utils.showToast(PasswordResetActivity.this,
                                        R.string.vcode_fail_server);
                            }
                        }
                        else {
                            Utils.showToast(PasswordResetActivity.this,
                                    R.string.vcode_fail_server);
                        }

                        hideProgress();
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        // Shows a server-failure message when the device is online and a
                        // connectivity message when it is not.
                        if (Utils.isNetworkConnected(PasswordResetActivity.this)) {
                            Utils.showToast(PasswordResetActivity.this,
                                    R.string.vcode_fail_server);
                        }
                        else {
                            Utils.showToast(PasswordResetActivity.this,
                                    R.string.vcode_fail);
                        }

                        hideProgress();
                    }
                });
    }

    /**
     * Checks phone, code and password in that order and stops at the first empty one with its own
     * hint. isEmpty only rejects zero length, so a field holding just a space passes. phone and
     * password are assigned before their checks so onResponse can read them later.
     */
    public void onSubmitButtonClicked(View v) {
        phone = ((EditText) findViewById(R.id.edit_phone)).getText()
                .toString();
        if (TextUtils.isEmpty(phone)) {
            Utils.showToast(this, R.string.tip_phone_number);
            return;
        }

        String vcode = ((EditText) findViewById(R.id.edit_code)).getText()
                .toString();
        if (TextUtils.isEmpty(vcode)) {
            Utils.showToast(this, R.string.tip_code);
            return;
        }

        password = ((EditText) findViewById(R.id.edit_password)).getText()
                .toString();
        if (TextUtils.isEmpty(password)) {
            Utils.showToast(this, R.string.tip_password);
            return;
        }

        showProgress(R.string.password_reset_tip);

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", phone);
        params.put("vcode", vcode);
        // The password is passed through Utils.md5 before sending, while the typed text stays in
        // the field for the result intent.
        params.put("passwd", Utils.md5(password));
        // This activity is both listeners, so the outcome arrives in onResponse or onErrorResponse
        // above.
        NetworkRequest.post("http://app.petclinic.example/user/v1/password", params, this, this);
    }

    // 删除按钮点击
    public void onClearPhoneNumberClicked(View view) {
        ((EditText) findViewById(R.id.edit_phone)).setText("");
    }

    // 删除按钮点击
    public void onCodeClearClicked(View view) {
        ((EditText) findViewById(R.id.edit_code)).setText("");
    }

    // 删除按钮点击
    public void onClearPasswordClicked(View view) {
        ((EditText) findViewById(R.id.edit_password)).setText("");
    }
}
