/*
 * Handles WeChat's callback to this app. WXAPI.handleIntent routes the incoming intent to onReq or
 * onResp, and the activity finishes right after either. A successful SendAuth response starts a
 * chain of two HTTP GETs through NetworkRequest: requestToken trades the code for an access token,
 * then requestUserInfo fetches the profile. A profile with an openid is posted as WeChatLoginEvent
 * on the default EventBus. Any failure in that chain goes through onFailed, which shows a toast
 * and posts the event with null.
 */
package com.taltatia.ddoctor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.account.WeChatInfo;
import com.taltatia.ddoctor.account.WeChatToken;
import com.taltatia.ddoctor.base.KeyConstants;
import com.taltatia.ddoctor.event.WeChatLoginEvent;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.taltatia.ddoctor.utils.Utils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信回调页：微信授权登录后带着 code 回到这里；用 code 换 access_token，再取微信用户信息，
 * 以 WeChatLoginEvent 交给等待的页面（登录页、领宝藏），失败时事件里没有用户信息
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String WX_SNS_API = "https://api.weixin.qq.com/sns/";

    private IWXAPI mWXAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWXAPI = WXAPIFactory.createWXAPI(this, KeyConstants.getWeChatAppId());
        // If the intent holds nothing WeChat can handle, the activity closes at once.
        if (!mWXAPI.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates getIntent() to the new intent before handing it to the API.
        setIntent(intent);
        mWXAPI.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // Only a successful authorization response continues to the token request.
                // Non-auth responses skip all branches and just finish.
                requestToken(((SendAuth.Resp) resp).code);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                // A cancel or error response only shows a toast and posts no WeChatLoginEvent.
                Utils.showToast(DogDoctor.instance(), "操作取消");
            } else {
                Utils.showToast(DogDoctor.instance(), "操作失败");
            }
        }
        // Finishes without waiting for the requests. They are static and report through EventBus
        // and a toast, so they need no reference to this activity.
        finish();
    }

    /**
     * The URL combines the app id, the value from getWeChatAppSecret and the authorization code. A
     * reply that is null or has an empty access_token counts as a failure, just like a network
     * error.
     */
    private static void requestToken(String code) {
        String url = WX_SNS_API + "oauth2/access_token?appid=" + KeyConstants.getWeChatAppId()
                + "&secret=" + KeyConstants.getWeChatAppSecret() + "&code=" + code + "&grant_type=authorization_code";
        NetworkRequest.get(url, WeChatToken.class, new Response.Listener<WeChatToken>() {
            @Override
            public void onResponse(WeChatToken token) {
                if (token == null || TextUtils.isEmpty(token.access_token)) {
                    onFailed();
                } else {
                    requestUserInfo(token);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onFailed();
            }
        });
    }

    /**
     * Uses the token's access_token and openid. Success requires a profile with a non-empty
     * openid; anything else goes to onFailed.
     */
    private static void requestUserInfo(WeChatToken token) {
        String url = WX_SNS_API + "userinfo?access_token=" + token.access_token + "&openid=" + token.openid;
        NetworkRequest.get(url, WeChatInfo.class, new Response.Listener<WeChatInfo>() {
            @Override
            public void onResponse(WeChatInfo info) {
                if (info == null || TextUtils.isEmpty(info.openid)) {
                    onFailed();
                } else {
                    EventBus.getDefault().post(new WeChatLoginEvent(info));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onFailed();
            }
        });
    }

    /**
     * The null event lets a waiting page end its login wait; the toast uses DogDoctor.instance()
     * because no activity is held.
     */
    private static void onFailed() {
        Utils.showToast(DogDoctor.instance(), "操作失败");
        EventBus.getDefault().post(new WeChatLoginEvent(null));
    }
}
