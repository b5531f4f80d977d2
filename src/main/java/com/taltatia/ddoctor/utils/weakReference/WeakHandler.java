/*
 * A Handler that holds its target only through a WeakReference; getRef returns null once the
 * target is collected.
 */
package com.taltatia.ddoctor.utils.weakReference;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * 弱引用Handler
 */
public class WeakHandler<T> extends Handler {
    private final WeakReference<T> weakReference ;

    public WeakHandler(T t){
        weakReference=new WeakReference<T>(t);
    }

    public T getRef(){
        return weakReference.get() ;
    }
}
