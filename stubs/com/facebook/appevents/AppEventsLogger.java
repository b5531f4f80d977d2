// Stand-in for Facebook app events (com.facebook.appevents.AppEventsLogger): records nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context) {
    }

    public static void deactivateApp(Context context) {
    }
}
