// Stand-in for the Tencent QQ SDK's system helpers (com.tencent.open.utils.SystemUtils): asks the
// PackageManager, as the SDK does, so QQ counts as installed only where it is.
package com.tencent.open.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class SystemUtils {

    public static String getAppVersionName(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** True if mobile QQ 4.1 or later is installed. */
    public static boolean checkMobileQQ(Context context) {
        String version = getAppVersionName(context, "com.tencent.mobileqq");
        if (version == null) {
            return false;
        }
        String[] parts = version.split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major > 4 || (major == 4 && minor >= 1);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
