// Stand-in for the Tencent QQ SDK's user info request (com.tencent.connect.UserInfo): no request leaves the
// device; it answers "cancel", unless a test set the profile with setNextUserInfo.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONObject;

public class UserInfo {

    private static JSONObject nextUserInfo;

    private final QQToken qqToken;

    public UserInfo(Context context, QQToken qqToken) {
        this.qqToken = qqToken;
    }

    /** Test hook: the profile (nickname, figureurl_qq_2, ...) that the next getUserInfo answers. */
    public static synchronized void setNextUserInfo(JSONObject info) {
        nextUserInfo = info;
    }

    public void getUserInfo(final IUiListener listener) {
        final JSONObject info;
        synchronized (UserInfo.class) {
            info = nextUserInfo;
            nextUserInfo = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (info != null && qqToken.isSessionValid()) {
                    listener.onComplete(info);
                } else {
                    listener.onCancel();
                }
            }
        });
    }
}
