/*
 * Base callback for JSON string requests. The executor first calls parseCommonInfo and then
 * parseJson with the decoded object, and the run methods wrap onStarted, updateUI and onError in
 * Runnables passed to runInMainThread. parseCommonInfo stores errNo and errMsg, which the default
 * updateUI reads to show the server message and, for some codes, to open the login screen.
 * Subclasses override parseJson to read their data and updateUI to refresh their views.
 */
package com.taltatia.ddoctor.base.net;

import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.base.widget.BaseToast;
import com.taltatia.ddoctor.login.LoginActivity;

import org.json.JSONObject;

public class StringRequestCallBack extends AbstractCallBack {

    /**
     * Set by parseCommonInfo; it is 0 when the response has no errNo field.
     */
    public int errNo;
    public String errMsg = "";

    /**
     * When false, error codes 3 and 99 still show the toast but do not open LoginActivity.
     */
    private final boolean mAlertLogin;

    public StringRequestCallBack() {
        this(true);
    }

    public StringRequestCallBack(boolean alertLogin) {
        mAlertLogin = alertLogin;
    }

    // 网络开始的时候，会在此回调方法
    public void onStarted() {
    }

    public void updateUI(String response, boolean fromCache) {
        // Codes 0 and -99999 both count as no error, so nothing is shown. For example, errNo 5
        // only shows errMsg, while errNo 3 with mAlertLogin true also opens the login screen.
        if (errNo != 0 && errNo != -99999) {
            BaseToast.makeToast().setToastText(errMsg).setToastShortDuration().showToast();
            if ((errNo == 3 || errNo == 99) && mAlertLogin) {
                Intent intent = new Intent();
                intent.setClass(DogDoctor.instance(), LoginActivity.class);
                // The new-task flag lets startActivity be called on a Context that is not an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                DogDoctor.instance().startActivity(intent);
            }
        }
    }

    // 网络出错的时候，会在此回调方法，
    public void onError(VolleyError error) {
        // Any other VolleyError type matches none of these branches and shows no toast.
        if (error instanceof TimeoutError) {
            BaseToast.makeToast().setToastText("连接超时，您的网络较差").showToast();
        } else if (error instanceof ParseError) {
            BaseToast.makeToast().setToastText("数据出错啦").showToast();
        } else if (error instanceof ServerError) {
            BaseToast.makeToast().setToastText("服务端异常").showToast();
        } else if (error instanceof NetworkError) {
            BaseToast.makeToast().setToastText("网络异常").showToast();
        } else if (error instanceof AuthFailureError) {
            BaseToast.makeToast().setToastText("网络权限错误").showToast();
        }
    }

    /**
     * 用于处理公共数据，在业务处理前会调用此方法
     * 
     * @param jsonObject
     */
    void parseCommonInfo(JSONObject jsonObject) {
        errNo = jsonObject.optInt("errNo", 0);
        // optString returns an empty string when the errstr field is absent.
        errMsg = jsonObject.optString("errstr");
    }

    /**
     * 子类集成了此类之后需要解析data， 数据解析会放在线程中进行 fromCache 标示是否是请求成功或是缓存。
     * true表示为读取的缓存数据，false表示是从网络请求获取的数据
     * 
     * @param jsonObject
     * @param fromCache
     * @throws Exception
     */
    public void parseJson(final JSONObject jsonObject, final boolean fromCache) throws Exception {
    }

    void runOnStarted(NetHandler netHandler) {
        runInMainThread(netHandler, new Runnable() {
            @Override
            public void run() {
                onStarted();
            }
        });
    }

    void runOnSuccess(final String response, NetHandler netHandler, final boolean fromCache) {
        runInMainThread(netHandler, new Runnable() {
            @Override
            public void run() {
                updateUI(response, fromCache);
            }
        });
    }

    void runOnError(final VolleyError error, NetHandler netHandler) {
        runInMainThread(netHandler, new Runnable() {
            @Override
            public void run() {
                onError(error);
            }
        });
    }
}
