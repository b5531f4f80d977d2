// Stand-in for the Tencent QQ SDK's share to QQ (com.tencent.connect.share.QQShare): keeps what it was
// handed (takeShared) and answers "cancel".
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import java.util.ArrayList;
import java.util.List;

public class QQShare {

    public static final int SHARE_TO_QQ_TYPE_DEFAULT = 1;
    public static final String SHARE_TO_QQ_KEY_TYPE = "req_type";
    public static final String SHARE_TO_QQ_TITLE = "title";
    public static final String SHARE_TO_QQ_SUMMARY = "summary";
    public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
    public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";

    private static final List<Bundle> shared = new ArrayList<>();

    /** What was shared to QQ since the last call (title, summary, targetUrl, imageUrl...). */
    public static List<Bundle> takeShared() {
        return take(shared);
    }

    public QQShare(Context context, QQToken qqToken) {
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        keep(shared, params, listener);
    }

    // QQ and Qzone: what was handed is kept, and the share answers "cancel"
    static void keep(List<Bundle> kept, Bundle params, final IUiListener listener) {
        synchronized (kept) {
            kept.add(params);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onCancel();
            }
        });
    }

    static List<Bundle> take(List<Bundle> kept) {
        synchronized (kept) {
            List<Bundle> all = new ArrayList<>(kept);
            kept.clear();
            return all;
        }
    }

    public void releaseResource() {
    }
}
