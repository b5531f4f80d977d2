/*
 * Provides one lazily created shared instance whose startActivity starts an Activity from any
 * Context. It adds the new-task flag only when the Context is not an Activity.
 */
package com.taltatia.ddoctor.slide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * 打开可滑动返回的页面
 */
public class IntentUtils {
    private static IntentUtils sInstance;

    public static synchronized IntentUtils getInstance() {
        if (sInstance == null) {
            sInstance = new IntentUtils();
        }
        return sInstance;
    }

    public void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // A non-Activity context has no task to start into, so Android requires this flag
            // there.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
