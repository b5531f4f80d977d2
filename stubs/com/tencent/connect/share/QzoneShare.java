// Stand-in for the Tencent QQ SDK's share to Qzone (com.tencent.connect.share.QzoneShare): keeps what it was
// handed (takeShared) and answers "cancel".
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import java.util.ArrayList;
import java.util.List;

public class QzoneShare {

    public static final int SHARE_TO_QZONE_TYPE_IMAGE_TEXT = 1;
    public static final String SHARE_TO_QQ_KEY_TYPE = "req_type";
    public static final String SHARE_TO_QQ_TITLE = "title";
    public static final String SHARE_TO_QQ_SUMMARY = "summary";
    public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
    public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";

    private static final List<Bundle> shared = new ArrayList<>();

    /** What was shared to Qzone since the last call (title, summary, targetUrl, imageUrl...). */
    public static List<Bundle> takeShared() {
        return QQShare.take(shared);
    }

    public QzoneShare(Context context, QQToken qqToken) {
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        QQShare.keep(shared, params, listener);
    }
}
