// Stand-in for the Weibo SDK's factory (com.sina.weibo.sdk.api.share.WeiboShareSDK) and the Weibo app behind it.
// Weibo counts as installed only where the package manager has "com.sina.weibo" (a test installs it through
// Robolectric's package manager); otherwise the API supports nothing and sends nothing. An installed Weibo
// supports the multi-message API and keeps the share requests it received (takeSent).
package com.sina.weibo.sdk.api.share;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class WeiboShareSDK {
    // the share API level of a current Weibo app (multi-message from 10351 on)
    private static final int SUPPORTED_API = 10351;

    private static final List<BaseRequest> sent = new ArrayList<>();

    /** The share requests an installed Weibo received since the last call. */
    public static synchronized List<BaseRequest> takeSent() {
        List<BaseRequest> requests = new ArrayList<>(sent);
        sent.clear();
        return requests;
    }

    public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return isWeiboAppSupportAPI();
            }

            @Override
            public boolean isWeiboAppSupportAPI() {
                try {
                    context.getPackageManager().getPackageInfo("com.sina.weibo", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public int getWeiboAppSupportAPI() {
                return isWeiboAppSupportAPI() ? SUPPORTED_API : -1;
            }

            @Override
            public boolean sendRequest(BaseRequest request) {
                if (!isWeiboAppSupportAPI()) {
                    return false;
                }
                synchronized (WeiboShareSDK.class) {
                    sent.add(request);
                }
                return true;
            }
        };
    }
}
