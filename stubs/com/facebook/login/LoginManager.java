// Stand-in for the Facebook SDK's login manager (com.facebook.login.LoginManager): Facebook is not installed,
// so a login answers "cancelled", unless a test set the next result with setNextLoginResult.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static LoginManager instance;

    private static LoginResult nextLoginResult;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** Test hook: the result that the next login hands to the registered callback. */
    public static synchronized void setNextLoginResult(LoginResult result) {
        nextLoginResult = result;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logOut() {
        // no session is kept
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final LoginResult result;
        synchronized (LoginManager.class) {
            result = nextLoginResult;
            nextLoginResult = null;
        }
        final FacebookCallback<LoginResult> cb = callback;
        if (cb == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (result != null) {
                    cb.onSuccess(result);
                } else {
                    cb.onCancel();
                }
            }
        });
    }
}
