/*
 * Lazily creates one shared instance under a class lock; getTypeface always returns
 * Typeface.DEFAULT, so every caller gets the platform default font.
 */
package com.taltatia.ddoctor.base;

import android.graphics.Typeface;

/**
 * 应用文字控件统一使用的字体
 */
public class FontManager {
    private static FontManager sInstance;

    private final Typeface mTypeface = Typeface.DEFAULT;

    public static synchronized FontManager instance() {
        if (sInstance == null) {
            sInstance = new FontManager();
        }
        return sInstance;
    }

    public Typeface getTypeface() {
        return mTypeface;
    }
}
