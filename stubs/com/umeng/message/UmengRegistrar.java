// Stand-in for Umeng push (com.umeng.message.UmengRegistrar): the device never registers, so there is no id.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

    public static String getRegistrationId(Context context) {
        return "";
    }
}
