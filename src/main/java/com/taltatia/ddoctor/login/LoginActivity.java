/*
 * Screen for signing in with a phone number and password, or through WeChat, QQ or Facebook. Every
 * path ends in processLoginInfo, which stores the returned token and user JSON through Config,
 * sends the push registration id, posts a LoginStatusChangeEvent, returns RESULT_CODE_LOGIN and
 * finishes. WeChat results arrive as a WeChatLoginEvent, so the activity is registered on EventBus
 * only between onStart and onStop. QQ and Facebook results come back through onActivityResult,
 * which forwards them to the Tencent SDK and to the Facebook callbackManager. dealFaceBookLogin
 * must run in onCreate so that callbackManager exists before any result arrives.
 */
package com.taltatia.ddoctor.login;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.MotionEventCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.taltatia.ddoctor.Config;
import com.taltatia.ddoctor.R;
import com.taltatia.ddoctor.account.WeChatInfo;
import com.taltatia.ddoctor.base.ui.BaseActivity;
import com.taltatia.ddoctor.event.LoginStatusChangeEvent;
import com.taltatia.ddoctor.event.WeChatLoginEvent;
import com.taltatia.ddoctor.user.DogIfHasDogActivity;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.message.UmengRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the Volley listener pair for phone login and as the IUiListener for the QQ login step;
 * the other network calls use anonymous listeners that route to the same processLoginInfo and
 * handleError.
 */
public class LoginActivity extends BaseActivity implements Response.Listener<String>, Response.ErrorListener, IUiListener {

    /**
     * Returned to the caller after a successful login through any path.
     */
    public static final int RESULT_CODE_LOGIN = 111;

    /**
     * Used as the request code when launching RegisterActivity, paired with
     * RegisterActivity.RESULT_CODE_REGISTER in onActivityResult.
     */
    public static final int REQUEST_CODE_LOGIN = 112;

    /**
     * Returned to the caller instead of RESULT_CODE_LOGIN when registration completed.
     */
    public static final int RESULT_CODE_FROM_REGISTER = 113;

    public static final int REQUEST_CODE_FORGET = 114;

    /**
     * Result code that PasswordResetActivity is expected to return, with "phone" and "passwd"
     * extras, to trigger an immediate login.
     */
    public static final int RESULT_CODE_FROM_FORGET = 115;

    /**
     * Created in onCreate; used to check that WeChat is installed before an auth request is sent.
     */
    private IWXAPI mWXAPI;

    private static final String WX_APP_ID = "YOUR_WX_APP_ID";

    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    private EditText mPhoneEditText;

    private EditText mPasswordEditText;

    private ImageButton mPhoneClearBtn;

    private ImageButton mPasswordClearBtn;

    /**
     * Set from the phone field on a login click or from a password-reset result. Third-party
     * logins never set it, so processLoginInfo saves a phone only when one of those two set it
     * during this activity's life.
     */
    private String mPhoneNum;

    private Tencent mTencent;

    /**
     * Scroll view and its content, passed to scrollToBottom on each onStart.
     */
    private ScrollView scrollView_container;
    private LinearLayout scroll_inner;

    /**
     * Reused on every touch so no Rect is allocated per event; they hold the on-screen bounds of
     * the phone and password fields.
     */
    private Rect mRect = new Rect();
    private Rect mRect01 = new Rect();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mTencent = Tencent.createInstance(QQ_APP_ID, getApplicationContext());

        mWXAPI = WXAPIFactory.createWXAPI(this, WX_APP_ID);

        scrollView_container = (ScrollView) findViewById(R.id.scrollview);
        scroll_inner = (LinearLayout) findViewById(R.id.scroll_inner);

        mPhoneEditText = (EditText) findViewById(R.id.edit_phone);
        mPasswordEditText = (EditText) findViewById(R.id.edit_password);
        mPhoneClearBtn = (ImageButton) findViewById(R.id.phone_clear);
        mPasswordClearBtn = (ImageButton) findViewById(R.id.password_clear);


        // Shows the clear button while the field has text and hides it when empty; INVISIBLE keeps
        // the button's layout space so the field does not shift.
        mPhoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String phone = mPhoneEditText.getText().toString();
                if (!TextUtils.isEmpty(phone)) {
                    // Skips the call when the button is already visible, since this runs on every
                    // keystroke.
                    if (mPhoneClearBtn.getVisibility() != View.VISIBLE) {
                        mPhoneClearBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    mPhoneClearBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same visibility rule as the phone field, applied to the password clear button.
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String password = mPasswordEditText.getText().toString();
                if (!TextUtils.isEmpty(password)) {
                    if (mPasswordClearBtn.getVisibility() != View.VISIBLE) {
                        mPasswordClearBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    mPasswordClearBtn.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Must run here so callbackManager is non-null before onActivityResult forwards to it.
        dealFaceBookLogin();
    }

    /**
     * Hides the soft keyboard when a finger goes down outside both text fields; the event is
     * always passed on, so touches still reach the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        int[] location = new int[2];
        // Bounds are recomputed on each event because the fields can move when the view scrolls or
        // the keyboard resizes the window.
        mPhoneEditText.getLocationOnScreen(location);
        mRect.left = location[0];
        mRect.top = location[1];
        mRect.right = location[0] + mPhoneEditText.getWidth();
        mRect.bottom = location[1] + mPhoneEditText.getHeight();

        int[] location01 = new int[2];
        mPasswordEditText.getLocationOnScreen(location01);
        mRect01.left = location01[0];
        mRect01.top = location01[1];
        mRect01.right = location01[0] + mPasswordEditText.getWidth();
        mRect01.bottom = location01[1] + mPasswordEditText.getHeight();

        int x = (int) ev.getX();
        int y = (int) ev.getY();
        // Example: a phone field at left 40, top 300, 600 by 80 gives the rect (40,300)-(640,380);
        // a down at (100,500) outside it and the password rect hides the keyboard.
        if (action == MotionEvent.ACTION_DOWN) {
            if (!mRect.contains(x, y) && !mRect01.contains(x, y)) {
                InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The window token of the phone field serves both fields, because they share one
                // window.
                input.hideSoftInputFromWindow(mPhoneEditText.getWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Shows progress and posts the phone with the password hashed through Utils.md5; this activity
     * receives both the response and the error.
     */
    private void login(String phoneNumber, String password) {

        showProgress(R.string.login_submit);

        Map<String, String> params = new HashMap<>();
        params.put("phone", phoneNumber);
        params.put("passwd", Utils.md5(password));

        NetworkRequest.post("https://app.example/user/v1/login", params, this, this);
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        handleError();
    }

    @Override
    public void onResponse(String response) {
        processLoginInfo(response);
    }

    /**
     * Picks the network-invalid tip when there is no connection and the server-failure tip
     * otherwise, then clears the progress dialog opened by the login call.
     */
    private void handleError() {
        int errorTip = R.string.login_fail_server;
        if (!Utils.isNetworkConnected(this)) {
            errorTip = R.string.network_invalid;
        }
        Utils.showToast(this, errorTip);
        hideProgress();
    }

    /**
     * Shared by every login path. Progress is hidden first so every outcome clears it. A missing
     * errNo defaults to -1 and counts as failure. Example:
     * {"errNo":0,"data":{"DUID":"abc","user":{...}}} saves token abc and the user JSON, then
     * finishes. {"errNo":3,"errstr":"x"} shows "x", and without errstr it shows login_fail_server.
     */
    private void processLoginInfo(String response) {
        hideProgress();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                int errNo = json.optInt("errNo", -1);
                if (errNo == 0) {
                    JSONObject jData = json.getJSONObject("data");
                    if (jData != null) {
                        // A missing DUID is saved as an empty string.
                        String userToken = jData.optString("DUID", "");
                        Config.saveUserToken(this, userToken);
                        if (!TextUtils.isEmpty(mPhoneNum)) {
                            Config.saveUserPhone(this, mPhoneNum);
                        }
                        // getJSONObject throws when "user" is absent; the catch below then shows
                        // the failure toast, and the activity does not finish.
                        JSONObject jUser = jData.getJSONObject("user");
                        String userInfo = jUser.toString();
                        if (!TextUtils.isEmpty(userInfo)) {
                            Config.saveUserInfo(this, userInfo);
                        }

                        final String token = UmengRegistrar.getRegistrationId(this);
                        if (TextUtils.isEmpty(token)) {
                            // The push registration id may not be ready yet; retry once later
                            mPhoneEditText.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String t = UmengRegistrar.getRegistrationId(LoginActivity.this);
                                    if (!TextUtils.isEmpty(t)) {
                                        sendPushToken(t);
                                    }
                                }
                            }, 10 * 1000);
                        } else {
                            sendPushToken(token);
                        }
                    }
                    // The event is posted before finish so that subscribers learn of the login
                    // while the result is being returned.
                    sendLoginChangeEvent();
                    setResult(RESULT_CODE_LOGIN);
                    finish();
                } else {
                    String errStr = json.optString("errstr", getString(R.string.login_fail_server));
                    Utils.showToast(this, errStr);
                }
            } catch (JSONException e) {
                Utils.showToast(this, R.string.login_fail_server);
            }
        } else {
            Utils.showToast(this, R.string.login_fail_server);
        }
    }

    /**
     * Sends only while Config reports a logged-in user, with the stored DUID, the push id and os
     * "1"; both the response and any error are ignored.
     */
    private void sendPushToken(String token) {
        if (Config.isLogin(this)) {
            Map<String, String> params = new HashMap<>();
            params.put("DUID", Config.getUserToken(this));
            params.put("token", token);
            params.put("os", "1");
            NetworkRequest.post("http://app.example/app/v1/token", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }
    }

    /**
     * Validates the phone first and then the password, showing a toast for the first empty one;
     * only when both are non-empty does it start the request.
     */
    public void onLoginButtonClicked(View view) {
        mPhoneNum = mPhoneEditText.getText().toString().trim();
        if (TextUtils.isEmpty(mPhoneNum)) {
            Utils.showToast(this, R.string.tip_phone_number);
        } else {
            String password = mPasswordEditText.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                Utils.showToast(this, R.string.tip_password);
            } else {
                login(mPhoneNum, password);
            }
        }

    }

    /**
     * Posts the logged-in state (true) on the default EventBus for other screens.
     */
    private void sendLoginChangeEvent() {
        LoginStatusChangeEvent event = new LoginStatusChangeEvent(true);
        EventBus.getDefault().post(event);
    }

    public void onRegisterButtonClicked(View view) {

        Intent intent = new Intent(this, RegisterActivity.class);
        startActivityForResult(intent, REQUEST_CODE_LOGIN);

    }


    public void onForgetPasswordClicked(View view) {

        Intent intent = new Intent(this, PasswordResetActivity.class);
        startActivityForResult(intent, REQUEST_CODE_FORGET);
    }

    /**
     * Clearing the text fires the watcher, which hides this button.
     */
    public void onClearPhoneNumberClicked(View view) {
        mPhoneEditText.setText("");
    }

    public void onClearPasswordCliced(View view) {
        mPasswordEditText.setText("");
    }

    /**
     * Sends a SendAuth request with the userinfo scope and a fixed state. The reply is not handled
     * here; it returns as a WeChatLoginEvent handled by onEvent.
     */
    public void onWeChatButtonClicked(View view) {
        if (!mWXAPI.isWXAppInstalled()) {
            Utils.showToast(this, R.string.wechat_not_install);
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "doctor_dog";
        mWXAPI.sendReq(req);
    }

    /**
     * A login is started only when the Tencent session is invalid, so a click with a valid session
     * does nothing.
     */
    public void onQQButtonClicked(View view) {
        if (!mTencent.isSessionValid()) {
            mTencent.login(this, "all", this);
        }
    }

    /**
     * Handles the QQ login result. A non-empty openid is required; the token is stored on mTencent
     * and the profile is then fetched. The profile callback posts to the main looper before
     * calling loginWidthThirdPart, which shows progress UI.
     */
    @Override
    public void onComplete(Object o) {
        if (o != null && o instanceof JSONObject) {
            JSONObject data = (JSONObject) o;
            final String openId = data.optString("openid");
            String accessToken = data.optString("access_token");
            String expiresIn = data.optString("expires_in");

            if (!TextUtils.isEmpty(openId)) {
                mTencent.setOpenId(openId);
                mTencent.setAccessToken(accessToken, expiresIn);
                UserInfo info = new UserInfo(this, mTencent.getQQToken());
                info.getUserInfo(new IUiListener() {
                    @Override
                    public void onComplete(Object o) {
                        if (o != null && o instanceof JSONObject) {
                            JSONObject jObj = (JSONObject) o;
                            final String nickName = jObj.optString("nickname");
                            // optString yields "" for a missing key, and loginWidthThirdPart then
                            // omits that parameter.
                            final String avatarUrl = jObj.optString("figureurl_qq_2");
                            Handler mainThread = new Handler(Looper.getMainLooper());
                            mainThread.post(new Runnable() {
                                @Override
                                public void run() {
                                    // QQ supplies no union id, so an empty string is sent.
                                    loginWidthThirdPart("platform_qq", openId, "", nickName, avatarUrl);
                                }
                            });

                        }
                    }

                    @Override
                    public void onError(UiError uiError) {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    /**
     * Only logs the detail and message at verbose level under tag "test"; no toast is shown, and
     * no progress is open at this stage.
     */
    @Override
    public void onError(UiError uiError) {
        Log.v("test", uiError.errorDetail);
        Log.v("test", uiError.errorMessage);
    }

    @Override
    public void onCancel() {

    }

    /**
     * The union id is always sent, even when empty; nickname and avatar are added only when
     * non-empty. The server reply goes through processLoginInfo and handleError exactly like phone
     * login.
     */
    private void loginWidthThirdPart(String thirdPartName, String thirdPartUid, String unionId, String nickName, String avatar) {
        showProgress(R.string.login_submit);
        Map<String, String> params = new HashMap<>();
        params.put("thirdpartname", thirdPartName);
        params.put("thirdpartuid", thirdPartUid);
        params.put("thirdpartuionid", unionId);
        if (!TextUtils.isEmpty(nickName)) {
            params.put("nickname", nickName);
        }
        if (!TextUtils.isEmpty(avatar)) {
            params.put("avatar", avatar);
        }
        NetworkRequest.post("http://app.example/user/v2/registerthird", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                LoginActivity.this.processLoginInfo(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LoginActivity.this.handleError();
            }
        });
    }

    /**
     * Delivered only while registered (onStart to onStop); a null WeChatInfo is ignored.
     */
    @Subscribe
    public void onEvent(WeChatLoginEvent event) {
        WeChatInfo info = event.getWeChatInfo();
        if (info != null) {
            loginWidthThirdPart("platform_weixin", info.openid, info.unionid, info.nickname, info.headimgurl);
        }
    }

    /**
     * Registration here is paired with unregister in onStop; EventBus throws if the same
     * subscriber registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        scrollToBottom(scrollView_container, scroll_inner);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both SDKs receive every result regardless of request code, so their own login results
        // reach their callbacks.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
        // After registration this screen returns RESULT_CODE_FROM_REGISTER and finishes; calling
        // finish does not stop the startActivity that follows.
        if (requestCode == REQUEST_CODE_LOGIN && resultCode == RegisterActivity.RESULT_CODE_REGISTER) {
            setResult(RESULT_CODE_FROM_REGISTER);
            finish();
            Intent intent=new Intent(this, DogIfHasDogActivity.class);
            startActivity(intent);
        } else if (requestCode == REQUEST_CODE_FORGET && resultCode == RESULT_CODE_FROM_FORGET) {
            // The reset screen hands back the phone and password, and login runs at once with
            // them.
            String phone = data.getStringExtra("phone");
            String password = data.getStringExtra("passwd");
            mPhoneNum = phone;
            login(phone, password);
        }
    }

    public void onBackButtonClicked(View view) {
        finish();
    }

    /**
     * Posting defers the scroll to a later message, by which point inner has been measured.
     * Example: inner 1800 and scroll 1200 give offset 600; inner 1000 gives -200, which is clamped
     * to 0 so the view stays at the top.
     */
    public void scrollToBottom(final View scroll, final View inner) {

        Handler mHandler = new Handler();

        mHandler.post(new Runnable() {
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                int offset = inner.getMeasuredHeight() - scroll.getHeight();
                if (offset < 0) {
                    offset = 0;
                }

                scroll.scrollTo(0, offset);
            }
        });
    }

    /**
     * Assigned in dealFaceBookLogin and used by onActivityResult.
     */
    CallbackManager callbackManager;

    @Override
    protected void onResume() {
        super.onResume();
        // Activate and deactivate are paired across onResume and onPause for Facebook app-event
        // logging.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Holds the most recent Graph "me" request built on a Facebook login success.
     */
    GraphRequest request;

    /**
     * Initializes the SDK, creates callbackManager and registers one callback on the singleton
     * LoginManager. On success it asks the Graph "me" endpoint for the user, builds an avatar URL
     * from the id and logs in as platform_facebook with an empty union id.
     */
    private void dealFaceBookLogin() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken currentAccessToken = loginResult.getAccessToken();
                        request = GraphRequest.newMeRequest(currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                String username = object.optString("name");
                                String userId = object.optString("id");
                                String unionId = "";
                                // The id is inserted into the Graph picture path with type=large,
                                // so the avatar URL depends only on the user id.
                                String avartarurl = "http://graph.facebook.com/" + userId + "/picture?type=large";
                                loginWidthThirdPart("platform_facebook", userId, unionId, username, avartarurl);
                            }
                        });
                        Bundle parameter = new Bundle();
                        // Only id and name are requested, the two keys the callback reads.
                        parameter.putString("fields", "id,name");
                        request.setParameters(parameter);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error each show a fixed toast; no progress dialog is open
                        // yet, so there is nothing to hide.
                        Utils.showToast(LoginActivity.this, "操作取消");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Utils.showToast(LoginActivity.this, "操作失败");
                    }
                });
    }

    /**
     * Logging out first makes each click start a fresh login; the empty permission list asks for
     * no extra read permissions.
     */
    public void onFaceBookButtonClicked(View view) {
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().logInWithReadPermissions(this, new ArrayList<String>());
    }
}
