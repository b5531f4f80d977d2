/*
 * Measures elapsed wall-clock time between start() and end() for a named timer and logs it under
 * the "TimerUtil" tag.
 */
package com.taltatia.ddoctor.base.utils;

import android.util.Log;

public class TimerUtil {
    /**
     * Constant true, so every start and end call records times and logs.
     */
    private static final boolean DEBUG = true;
    private final String timerName;

    private long start;
    private long end;

    public TimerUtil(String name) {
        this.timerName = name;
    }

    public void start() {
        if (!DEBUG) {
            return;
        }
        start = System.currentTimeMillis();
    }

    public void end() {
        if (!DEBUG) {
            return;
        }
        end = System.currentTimeMillis();
        Log.d("TimerUtil", timerName + ":" + (end - start) + "ms");
    }

    /**
     * Meaningful only after start() and then end(); before those calls both fields are 0.
     */
    public long getInterval() {
        return end - start;
    }

    public void end(String msg) {
        if (!DEBUG) {
            return;
        }
        end = System.currentTimeMillis();
        Log.d("TimerUtil", timerName + ":" + (end - start) + "ms" + " msg:" + msg);
    }
}
