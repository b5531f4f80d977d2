/*
 * Debounces taps using one timestamp shared by all callers.
 */
package com.taltatia.ddoctor.base.utils;

/**
 * 通用小工具
 */
public class BaseUtils {
    // 两次点击的最小间隔
    private static final long FAST_CLICK_INTERVAL = 500;
    private static long sLastClickTime;

    /**
     * 距上次点击不足间隔时为 true，用于防止重复点击
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        long delta = now - sLastClickTime;
        // The timestamp is updated on every call, fast or not, so taps 400 ms apart keep counting
        // as fast. The first call compares against 0 and returns false. A negative delta after a
        // clock change also returns false.
        sLastClickTime = now;
        return delta >= 0 && delta < FAST_CLICK_INTERVAL;
    }
}
