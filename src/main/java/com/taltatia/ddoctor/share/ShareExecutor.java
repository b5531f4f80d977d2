/*
 * Base type for the per-platform share executors: ShareManager builds one subclass per share call,
 * passes cmd through to share, and later calls release.
 */
package com.taltatia.ddoctor.share;

import android.app.Activity;

import com.taltatia.ddoctor.base.ui.BaseActivity;

abstract class ShareExecutor {
    public abstract void share(int cmd, ShareItem shareInfo, BaseActivity baseActivity);

    /**
     * 释放资源
     * @param activity
     */
    public abstract void release(Activity activity);

}
