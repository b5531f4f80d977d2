/*
 * Base for network callbacks; runInMainThread hands a runnable to the given NetHandler and does
 * nothing when either one is null.
 */
package com.taltatia.ddoctor.base.net;

abstract class AbstractCallBack {

    public final void runInMainThread(NetHandler handler, Runnable runnable) {
        if (handler != null && runnable != null)
            handler.run(runnable);
    }
}
