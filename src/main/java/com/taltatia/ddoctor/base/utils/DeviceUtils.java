/*
 * Static helpers for device, app and display facts: model and OS version, package version, phone
 * and Wi-Fi identifiers, screen size, dp and px conversion, CPU family, clipboard, channel name,
 * top task package, and status bar handling. Most display helpers read resources through
 * DogDoctor.instance(), so they need that instance to exist. getCpuType and getChannelName keep
 * results in static fields. The status bar methods are used together by
 * BaseTitleBar.translateHeader: shouldHideStatusBar and getStatusBarHeight size its spacer, and
 * hideStatusBar changes the window.
 */
package com.taltatia.ddoctor.base.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.taltatia.ddoctor.DogDoctor;

import java.lang.reflect.Field;
import java.util.List;

public class DeviceUtils {

    /**
     * Channel name returned when metadata supplies none.
     */
    private static final String YOUMENG_DEFAULT_NAME = "official";

    private DeviceUtils() {
    }
    public static String getDeviceType() {
        return android.os.Build.MODEL;
    }

    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Returns null when package info cannot be read; getAppVersionCode returns -1 in that case.
     */
    public static String getAppVersionName(Context context) {
        PackageInfo pi = getPackageInfo(context);
        return pi != null ? pi.versionName : null;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo pi = getPackageInfo(context);
        return pi != null ? pi.versionCode : -1;
    }

    /**
     * A NameNotFoundException is swallowed, so callers see null.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return pi;
    }

    /**
     * Returns "" when context or the telephony service is null; otherwise it returns whatever
     * getDeviceId gives, which may be null. No exception is caught here.
     */
    public static String getDeviceId(Context context) {
        String imeiNum = "";
        if (context != null) {
            final TelephonyManager tm =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imeiNum = tm.getDeviceId();
            }
        }
        return imeiNum;
    }

    /**
     * Any exception is printed and "" is returned; getMacAddress itself may return null.
     */
    public static String getWifiMacAddress(Context context) {
        String wifiMac = "";
        if (context != null) {
            try {
                final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wm != null && wm.getConnectionInfo() != null) {
                    wifiMac = wm.getConnectionInfo().getMacAddress();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return wifiMac;
    }

    /**
     * On any failure it returns a fresh DisplayMetrics whose fields stay 0, so the screen size
     * methods can report 0.
     */
    private static DisplayMetrics getDisplayMetrics(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
        } catch (Exception ex) {
        }
        return dm;
    }

    /**
     * @param context
     * @return
     * @deprecated 方法参数没必要 请使用 {@link #getScreenWidthPx()}
     */
    @Deprecated
    public static int getScreenWidthPx(Context context) {
        return getScreenWidthPx();
    }

    public static int getScreenWidthPx() {
        DisplayMetrics displayMetrics = getDisplayMetrics(DogDoctor.instance());
        return displayMetrics.widthPixels;
    }

    /**
     * Example: 1080 px wide at density 3.0 gives 360 dp.
     */
    public static int getScreenWidthDp() {
        return px2dip(getScreenWidthPx());
    }

    /**
     * @param context
     * @return
     * @deprecated 方法参数没必要 请使用 {@link #getScreenHeightPx()}
     */
    @Deprecated
    public static int getScreenHeightPx(Context context) {
        return getScreenHeightPx();
    }

    public static int getScreenHeightPx() {
        DisplayMetrics displayMetrics = getDisplayMetrics(DogDoctor.instance());
        return displayMetrics.heightPixels;
    }

    /**
     * @param pxValue
     * @return
     * @deprecated 方法参数没必要 请使用 {@link #dip2px( float)}
     */
    @Deprecated
    public static int dip2px(Context context, float pxValue) {
        return dip2px(pxValue);
    }

    /**
     * Rounds to nearest: 10 dp at density 2.75 gives 27.5, which rounds to 28 px.
     */
    public static int dip2px(float pxValue) {
        final float scale = DogDoctor.instance().getResources().getDisplayMetrics().density;
        return Math.round(pxValue * scale);
    }

    /**
     * @param pxValue
     * @return
     * @deprecated 方法参数没必要 请使用 {@link #px2dip( float)}
     */
    @Deprecated
    public static int px2dip(Context context, float pxValue) {
        return px2dip(pxValue);
    }

    /**
     * Adds 0.5 before truncating, so non-negative values round half up: 100 px at density 3.0
     * gives 33.33 + 0.5, which truncates to 33.
     */
    public static int px2dip(float pxValue) {
        float scale = DogDoctor.instance().getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    private static final int CPU_TYPE_UNDEFIND = 0;
    private static final int CPU_TYPE_ARM = 1;
    private static final int CPU_TYPE_X86 = 2;
    private static final int CPU_TYPE_MIPS = 3;
    /**
     * Cache for getCpuType; 0 means not yet known.
     */
    private static int sCPUType = CPU_TYPE_UNDEFIND;

    /**
     * "arm" is tested before "x86" and "mips". If none matches, the value stays CPU_TYPE_UNDEFIND
     * and is worked out again on the next call.
     */
    public static int getCpuType() {
        if (sCPUType != CPU_TYPE_UNDEFIND) {
            return sCPUType;
        }
        int value = CPU_TYPE_UNDEFIND;

        String type = Build.CPU_ABI;
        if (type.contains("arm")) {
            value = CPU_TYPE_ARM;
        } else if (type.contains("x86")) {
            value = CPU_TYPE_X86;
        } else if (type.contains("mips")) {
            value = CPU_TYPE_MIPS;
        }
        sCPUType = value;
        return value;
    }

    /***
     * 复制文字到剪切板
     *
     * @param content
     * @param context
     * @return 复制是否成功
     */
    public static boolean copy(CharSequence content, Context context) {
        // Null or empty content copies nothing and returns false; otherwise the trimmed text is
        // copied and true is returned without reading it back.
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        ClipboardManager clipboardManager = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setText(content.toString().trim());
        if(clipboardManager.hasText()) {
            // The text read back here is discarded.
            clipboardManager.getText();
        }
        return true;
    }

    public static String getChannelName() {
        // Cached after the first lookup. With no DogDoctor instance, the current value (initially
        // "") is returned without lookup.
        if (DogDoctor.instance() == null || !TextUtils.isEmpty(channelName)) {
            return channelName;
        }
        channelName = YOUMENG_DEFAULT_NAME;
        try {
            PackageManager packageManager = DogDoctor.instance().getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                        DogDoctor.instance().getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null && applicationInfo.metaData != null) {
                    // If the key is absent, getString returns null, so the value is null and the
                    // next call looks it up again.
                    channelName = applicationInfo.metaData.getString("UMENG_CHANNEL");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return channelName;
    }

    private static String channelName = "";

    /**
     * Returns the package of the top activity in the most recent running task. Any failure,
     * including an empty task list, leaves "".
     */
    public static String getProcess(Context context) {
        String topPackageName = "";
        try {
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTask = am
                    .getRunningTasks(1);
            if (runningTask != null) {
                ActivityManager.RunningTaskInfo taskTop = runningTask.get(0);
                ComponentName componentTop = taskTop.topActivity;
                topPackageName = componentTop.getPackageName();
            }
        } catch (Throwable e) {
        }
        return topPackageName;
    }

    /***
     * 获取当期手机号码
     *
     * @return 当前用户手机号码
     */
    public static String getPhoneNumber() {
        TelephonyManager tm = (TelephonyManager) DogDoctor.instance().getSystemService(
                Context.TELEPHONY_SERVICE);
        String no = tm.getLine1Number();
        if(!TextUtils.isEmpty(no)) {
            no = no.replace("+86", "");
        }
        return no;
    }

    /**
     * True from KitKat (API 19) on; it gates the spacer sizing in BaseTitleBar.translateHeader.
     */
    public static boolean shouldHideStatusBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Lollipop and later: the layout extends under a transparent status bar that the window draws.
     * KitKat: the translucent status flag is used. Earlier versions are left unchanged and false
     * is returned.
     */
    public static boolean hideStatusBar(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } else {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        return true;
    }

    public static int getStatusBarHeight() {
        int sbar = 0;
        try {
            // Reads the platform's internal status_bar_height resource id by reflection; any
            // failure leaves 0.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            sbar = DogDoctor.instance().getResources().getDimensionPixelSize(x);
        } catch (Exception ignore) {

        }
        return sbar;
    }

    /**
     * Height of the navigation bar as real minus usable screen height, for example 2340 − 2208 =
     * 132 px; 0 below API 17 or when there is no difference.
     */
    public static int getSoftButtonsBarSizePort(Activity activity) {
        // getRealMetrics is only available with API 17 and +
        if (Build.VERSION.SDK_INT >= 17) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            if (realHeight > usableHeight)
                return realHeight - usableHeight;
            else
                return 0;
        }
        return 0;
    }
}
