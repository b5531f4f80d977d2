package com.taltatia.ddoctor;

import android.view.View;

import org.robolectric.shadows.ShadowLooper;

import ddoctor.backend.Backend;
import ddoctor.backend.Store;

/** Test helpers: a fresh backend stand-in, and waiting for the app's background requests. */
public final class Net {

    private Net() {
    }

    /** Installs the backend stand-in (once per JVM) and empties its store. */
    public static void freshBackend() {
        Backend.install();
        Store.clear();
    }

    public interface Condition {
        boolean holds();
    }

    /** Runs the main looper until the condition holds (requests are answered on Volley's threads). */
    public static void await(Condition condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Clicks a view the way its android:onClick does. */
    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
