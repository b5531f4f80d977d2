/*
 * Builds a toast through a chain of setters and shows it on the main thread, whichever thread
 * calls it. The text defaults to empty and the duration to long. showToast shows the toast at once
 * when the caller is already on the main looper. Otherwise it posts the show to a Handler bound to
 * the main looper. The toast uses DogDoctor.instance() as its context.
 */
package com.taltatia.ddoctor.base.widget;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.taltatia.ddoctor.DogDoctor;

/**
 * 全局提示：BaseToast.makeToast().setToastText("...").showToast()，可在任意线程调用
 */
public class BaseToast {

    private CharSequence text = "";
    private int duration = Toast.LENGTH_LONG;

    private BaseToast() {
    }

    /**
     * Each call makes a fresh instance, so settings from one toast never carry into another.
     */
    public static BaseToast makeToast() {
        return new BaseToast();
    }

    public BaseToast setToastText(CharSequence text) {
        // Null becomes empty text, so Toast.makeText always receives a non-null CharSequence.
        this.text = text == null ? "" : text;
        return this;
    }

    public BaseToast setToastShortDuration() {
        this.duration = Toast.LENGTH_SHORT;
        return this;
    }

    public void showToast() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        }
    }

    private void show() {
        Toast.makeText(DogDoctor.instance(), text, duration).show();
    }
}
