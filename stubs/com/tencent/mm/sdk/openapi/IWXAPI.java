// Stand-in for the WeChat SDK's API (com.tencent.mm.sdk.openapi.IWXAPI).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    /** Hands the answer that WeChat sent to the app's wxapi.WXEntryActivity to the handler. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
