/*
 * Wraps one private SharedPreferences file named pd_preference behind a lazily created singleton,
 * so all callers share the same store.
 */
package com.taltatia.ddoctor.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.taltatia.ddoctor.DogDoctor;

/**
 * 应用级的 SharedPreferences 读写
 */
public class PDPreferenceHelper {
    private static final String PREF_NAME = "pd_preference";
    private static PDPreferenceHelper sInstance;

    private final SharedPreferences mPreferences;

    private PDPreferenceHelper(Context context) {
        mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Uses DogDoctor.instance() as the context, so the first call must come after that instance is
     * available.
     */
    public static synchronized PDPreferenceHelper getInstance() {
        if (sInstance == null) {
            sInstance = new PDPreferenceHelper(DogDoctor.instance());
        }
        return sInstance;
    }

    public boolean getBoolean(String key, boolean defValue) {
        return mPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getBoolean that follows already sees the new value.
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
