/*
 * A Runnable that holds its target through a WeakReference; getRef returns null after collection,
 * and run has an empty body.
 */
package com.taltatia.ddoctor.utils.weakReference;

import java.lang.ref.WeakReference;

/**
 * 弱引用Runnable
 */
public class WeakRunnable<T> implements Runnable {
    private final WeakReference<T> weakReference ;

    public WeakRunnable(T t){
        weakReference=new WeakReference<T>(t);
    }

    public T getRef(){
        return weakReference.get() ;
    }

    @Override
    public void run() {

    }
}
