/*
 * Collects a phone number and asks the server to send a verification code for either registration
 * or password reset, then moves on to ValidateCodeActivity. The mode comes from the
 * KEY_REGISTER_TYPE extra and sets the title, tip text and the "type" request parameter. Tapping
 * the right title-bar view trims and checks the number, shows a progress dialog and posts the
 * request with this activity as both success and error listener. The response is parsed as JSON,
 * errNo 0 forwards the number and mode, and every result path dismisses the dialog.
 */
package com.taltatia.ddoctor.login;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.taltatia.ddoctor.BaseActivity;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberActivity extends BaseActivity implements Response.Listener<String>, Response.ErrorListener {

    /**
     * Extra key for the mode, whose value is compared against TYPE_REGISTER.
     */
    public static final String KEY_REGISTER_TYPE = "register_type";
    public static final int TYPE_REGISTER = 100;
    public static final int TYPE_RESET_PASSWORD = 101;

    private EditText mPhoneEditText;
    private ImageButton mPhoneClearBtn;
    /**
     * Trimmed number from the last tap, reused in onResponse to pass on.
     */
    private String mPhoneNum;
    /**
     * Stays 0 when the intent has no extras; any value other than TYPE_REGISTER takes the reset
     * path.
     */
    private int mType;
    private ProgressDialog mProgress;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_num);
        Bundle args = getIntent().getExtras();
        if (args != null) {
            TextView tipsView = (TextView) findViewById(R.id.label_tips);
            // A missing key defaults to register mode.
            mType = args.getInt(KEY_REGISTER_TYPE, TYPE_REGISTER);
            if (mType == TYPE_REGISTER) {
                setTitle(R.string.register);
                tipsView.setText(R.string.register_tip);
            } else {
                setTitle(R.string.reset_password);
                tipsView.setText(R.string.reset_tip);
            }
        }
        setRightViewText(R.string.next_step);
        mPhoneEditText = (EditText) findViewById(R.id.edit_phone);
        mPhoneEditText.requestFocus();
        mPhoneClearBtn = (ImageButton) findViewById(R.id.phone_clear);
        mPhoneEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field itself rather than s; any text shows the clear button, and
                // INVISIBLE keeps its layout space when empty.
                String account = mPhoneEditText.getText().toString();
                if (!TextUtils.isEmpty(account)) {
                    if (mPhoneClearBtn.getVisibility() != View.VISIBLE) {
                        mPhoneClearBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    mPhoneClearBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // do nothing
            }
        });
        // Adds this activity to the list from DogDoctor.getAclist() at most once.
        if (!DogDoctor.getAclist().contains(this)) {
            DogDoctor.getAclist().add(this);
        }
    }

    @Override
    public void onRightViewClicked(View v) {
        mPhoneNum = mPhoneEditText.getText().toString().trim();
        // Only blank input after trimming is rejected; no format check is done here.
        if (TextUtils.isEmpty(mPhoneNum)) {
            Utils.showToast(this, R.string.tip_phone_number);
        } else {
            requestVCode();
        }
    }

    private void requestVCode() {
        // One dialog is created lazily and reused across repeated requests.
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
        }
        mProgress.setMessage(getString(R.string.vcode_request));
        mProgress.show();
        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", mPhoneNum);
        // Register mode sends type "0"; anything else sends "1".
        if (mType == TYPE_REGISTER) {
            params.put("type", "0");
        } else {
            params.put("type", "1");
        }
        String url = "https://app.service.example/user/v2/registor";
        NetworkRequest.post(url, params, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Chooses the message from connectivity: server_error when a network is connected,
        // network_invalid otherwise.
        if (Utils.isNetworkConnected(this)) {
            Utils.showToast(this, R.string.server_error);
        } else {
            Utils.showToast(this, R.string.network_invalid);
        }
        // The dialog was shown in requestVCode before the post that triggers this callback.
        mProgress.dismiss();
    }

    @Override
    public void onResponse(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                // A missing errNo counts as -1 and takes the error branch.
                int status = json.optInt("errNo", -1);
                if (status == 0) {
                    Bundle args = new Bundle();
                    args.putString("phone_number", mPhoneNum);
                    // ValidateCodeActivity receives the trimmed number and the same mode value.
                    args.putInt("code_type", mType);
                    Intent intent = new Intent(this, ValidateCodeActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                } else {
                    // Shows the server's errstr, falling back to the generic server error text
                    // when it is absent.
                    String errorStr = json.optString("errstr", getString(R.string.server_error));
                    Utils.showToast(this, errorStr);
                }
            } catch (JSONException e) {
                // Malformed JSON and an empty body both end in the generic server error toast.
                Utils.showToast(this, R.string.server_error);
            }
        } else {
            Utils.showToast(this, R.string.server_error);
        }
        // Reached on every path, including after starting the next activity.
        mProgress.dismiss();
    }

    public void onClearPhoneNumberClicked(View v) {
        // Emptying the field fires the watcher above, which hides the clear button.
        mPhoneEditText.setText("");
    }
}
