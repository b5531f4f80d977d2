/*
 * Reads and writes strings and booleans in one private preferences file. The file is always
 * reached through the application context, so every caller sees the same store.
 */
package com.taltatia.ddoctor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 简单的键值存储
 */
public class PreferenceUtil {
    private static final String PREF_NAME = "ddoctor_prefs";

    private static SharedPreferences prefs(Context context) {
        // Going through the application context gives the same file whatever Activity or Service
        // is passed in.
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply writes to disk in the background. A getString right after already sees the new
        // value from memory.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
