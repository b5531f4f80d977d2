// Stand-in for the Facebook SDK entry point (com.facebook.FacebookSdk): nothing to set up off-line.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    /**
     * Does nothing here, unlike the Facebook SDK, which initializes itself.
     */
    public static void sdkInitialize(Context context) {
    }
}
