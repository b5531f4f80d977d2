/*
 * A Handler bound to a given looper, with a cancel flag. Once cancel() is called, run and
 * runWithDelay stop posting new work.
 */
package com.taltatia.ddoctor.base.net;

import android.os.Handler;
import android.os.Looper;

/**
 * 网络请求交互时主线程handler，保证所有回调执行逻辑都在主线程
 *
 */
public class NetHandler extends Handler {

    private boolean isCancel = false;

    public NetHandler(Looper looper) {
        super(looper);
    }

    public void cancel() {
        // Cancelling is one-way, since no method resets the flag. It only blocks future posts;
        // runnables already queued still run.
        isCancel = true;
    }

    public boolean isCancel() {
        return isCancel;
    }

    /**
     * 未取消时投递到handler线程运行
     */
    public void run(Runnable r) {
        if (!isCancel) {
            post(r);
        }
    }

    public void runWithDelay(Runnable r, long delayMillis) {
        if (!isCancel) {
            postDelayed(r, delayMillis);
        }
    }

}
