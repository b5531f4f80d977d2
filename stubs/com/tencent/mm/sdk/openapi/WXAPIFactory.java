// Stand-in for the WeChat SDK's API factory (com.tencent.mm.sdk.openapi.WXAPIFactory) and for the WeChat app
// behind it. WeChat counts as installed only where the package manager has "com.tencent.mm" (a test installs it
// through Robolectric's package manager); otherwise nothing is sent. An installed WeChat keeps the requests it
// received (takeSent) and answers a sign-in, as WeChat does, by starting the app's wxapi.WXEntryActivity: with
// "cancelled", unless a test set the account that signs in next (setNextSignIn); then with a code that WeChat's
// web API (answered by the backend stand-in, ddoctor.backend.ThirdParty) exchanges for that account.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WXAPIFactory {
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";
    private static final String EXTRA_CODE = "_wxapi_sendauth_resp_token";
    private static final String EXTRA_STATE = "_wxapi_sendauth_resp_state";

    private static JSONObject nextSignIn;
    private static final Map<String, JSONObject> signedInByCode = new HashMap<>();
    private static final List<BaseReq> sent = new ArrayList<>();

    /** Test hook: the WeChat account (openid, unionid, nickname, headimgurl, sex...) that the next sign-in grants. */
    public static synchronized void setNextSignIn(JSONObject account) {
        nextSignIn = account;
    }

    /** The requests an installed WeChat received since the last call. */
    public static synchronized List<BaseReq> takeSent() {
        List<BaseReq> requests = new ArrayList<>(sent);
        sent.clear();
        return requests;
    }

    /** WeChat's side of a sign-in code: the account it was granted for, once (null for an unknown or used code). */
    public static synchronized JSONObject redeemCode(String code) {
        return signedInByCode.remove(code);
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                synchronized (WXAPIFactory.class) {
                    sent.add(req);
                }
                // Only a sign-in gets an answer; WeChat also answers a share through
                // WXEntryActivity, which never happens here.
                if (req instanceof SendAuth.Req) {
                    answerSignIn((SendAuth.Req) req);
                }
                return true;
            }

            private void answerSignIn(SendAuth.Req req) {
                final Intent answer = new Intent().setComponent(new ComponentName(context.getPackageName(),
                        context.getPackageName() + ".wxapi.WXEntryActivity")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                answer.putExtra(EXTRA_TRANSACTION, req.transaction).putExtra(EXTRA_STATE, req.state);
                synchronized (WXAPIFactory.class) {
                    if (nextSignIn == null) {
                        answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                    } else {
                        String code = UUID.randomUUID().toString().replace("-", "");
                        signedInByCode.put(code, nextSignIn);
                        nextSignIn = null;
                        answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK).putExtra(EXTRA_CODE, code);
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        context.getApplicationContext().startActivity(answer);
                    }
                });
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                    return false;
                }
                // Always an auth answer here; the WeChat SDK picks the answer type from the
                // intent's command type.
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                resp.code = intent.getStringExtra(EXTRA_CODE);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
