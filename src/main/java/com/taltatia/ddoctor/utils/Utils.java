/*
 * Gathers static helpers used across screens: toasts, dp and window sizes, title-bar widgets,
 * image addresses, bitmap sampling and QR codes, file copy and cache clearing, network and GPS
 * checks, relative-time and age text, and device details. Several helpers delegate to DeviceUtils
 * or StringFormatUtil, and copy is also what NetworkRequest uploads use. The only mutable state is
 * sLastClickTime, shared by every caller of isFastClick.
 */
package com.taltatia.ddoctor.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltatia.ddoctor.DogDoctor;
import com.taltatia.ddoctor.base.utils.DeviceUtils;
import com.taltatia.ddoctor.base.utils.StringFormatUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 常用工具：提示、尺寸换算、图片地址、网络状态、时间格式、简单控件等
 */
public class Utils {
    // 图片服务地址，上传到 OSS 的文件以 key 访问
    private static final String IMAGE_HOST = "http://img.petclinic.example/";
    /**
     * getImageUrl strips this suffix from an id before appending the id to the host.
     */
    private static final String IMAGE_ID_SUFFIX = "@ali";
    /**
     * Appended only to addresses on the image host that have no query yet.
     */
    private static final String THUMB_PARAM = "?x-oss-process=image/resize,w_200";
    // 两次点击的最小间隔
    private static final long FAST_CLICK_INTERVAL = 500;
    /**
     * Time of the latest isFastClick call from any caller; it starts at 0.
     */
    private static long sLastClickTime;

    /**
     * Request codes used by choosePhoto; onActivityResult must expect 1 for an album pick and 2
     * for the camera.
     */
    private static final int REQUEST_PICK_PHOTO = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;

    // ---------- 提示 ----------

    public static void showToast(String text) {
        // Uses the application instance, so this works where no Context is at hand.
        showToast(DogDoctor.getInstance(), text);
    }

    public static void showToast(Context context, String text) {
        // A null context or empty text shows nothing.
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        // The application context keeps the toast from holding on to an Activity.
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        // The resolved string still goes through the empty-text check above.
        showToast(context, context.getString(resId));
    }

    public static void Vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Without a vibrator service nothing happens.
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * Every call records its own time. For example, taps 400 ms apart all return true, and the
     * first call returns false because the previous time is 0. A negative gap, from a clock set
     * back, counts as not fast.
     */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        long delta = now - sLastClickTime;
        sLastClickTime = now;
        return delta >= 0 && delta < FAST_CLICK_INTERVAL;
    }

    // ---------- 尺寸 ----------

    public static int dp2px(float dp) {
        // The one-argument form needs no Context; the conversion is done by DeviceUtils.
        return DeviceUtils.dip2px(dp);
    }

    public static int dp2px(Context context, float dp) {
        // Truncates toward zero, e.g. 12 dp at density 2.75 gives 33 px and 0.5 dp at density 1.5
        // gives 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    private static DisplayMetrics getWindowMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
        } else {
            // Falls back to resource metrics when there is no window service.
            metrics = context.getResources().getDisplayMetrics();
        }
        return metrics;
    }

    public static int getWindowWidth(Context context) {
        return getWindowMetrics(context).widthPixels;
    }

    public static int getWindowHeight(Context context) {
        return getWindowMetrics(context).heightPixels;
    }

    public static int getScreenWidthDp() {
        return DeviceUtils.getScreenWidthDp();
    }

    public static int getStatusBarHeight(Context context) {
        // Looks up the platform dimen by name; 0 when it is not found.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    // ---------- 控件 ----------

    public static TextView generateTextView(Context context, String text, int color, float sizeSp) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        return textView;
    }

    public static TextView generateTextView(Context context, int textId, int color, float sizeSp) {
        return generateTextView(context, context.getString(textId), color, sizeSp);
    }

    /**
     * 标题栏右侧的文字按钮
     */
    public static Button generateButton(Context context, String text) {
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setGravity(Gravity.CENTER);
        int padding = dp2px(context, 12);
        button.setPadding(padding, 0, padding, 0);
        return button;
    }

    public static Button generateButton(Context context, int textId) {
        return generateButton(context, context.getString(textId));
    }

    /**
     * 标题栏右侧的图片按钮
     */
    public static ImageButton generateImageButton(Context context) {
        ImageButton button = new ImageButton(context);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int padding = dp2px(context, 12);
        button.setPadding(padding, 0, padding, 0);
        return button;
    }

    public static View getDividerView(Context context) {
        View view = new View(context);
        view.setBackgroundColor(0xffdddddd);
        return view;
    }

    /**
     * 在必填项名称后面加上红色星号（html）
     */
    public static String appendStar(String text) {
        // The star is HTML markup, so it shows red only where the text is rendered as HTML.
        return text + "<font color=\"#ff0000\">*</font>";
    }

    public static String list2String(List<?> list) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        // Joins the elements' string forms with commas; a null or empty list gives an empty
        // string.
        return TextUtils.join(",", list);
    }

    public static String getNumString(int num) {
        return StringFormatUtil.formatNumText(num);
    }

    // ---------- 图片 ----------

    /**
     * 图片 id（OSS key，可带 @ali 后缀）或完整地址转成图片地址
     */
    public static String getImageUrl(String pid) {
        if (TextUtils.isEmpty(pid)) {
            return "";
        }
        // Absolute http, https and file addresses pass through unchanged.
        if (pid.startsWith("http://") || pid.startsWith("https://") || pid.startsWith("file://")) {
            return pid;
        }
        // For example, "/a/b.jpg" plus the suffix loses the suffix, then the leading slash, and
        // becomes the host followed by "a/b.jpg".
        String key = pid.endsWith(IMAGE_ID_SUFFIX)
                ? pid.substring(0, pid.length() - IMAGE_ID_SUFFIX.length()) : pid;
        if (key.startsWith("/")) {
            key = key.substring(1);
        }
        return IMAGE_HOST + key;
    }

    /**
     * 缩略图地址
     */
    public static String getThumbImageUrl(String pid) {
        String url = getImageUrl(pid);
        // Empty results, other hosts and addresses that already carry a query are returned without
        // the resize parameter.
        if (TextUtils.isEmpty(url) || !url.startsWith(IMAGE_HOST) || url.contains("?")) {
            return url;
        }
        return url + THUMB_PARAM;
    }

    /**
     * Finds the largest power of two for which both half dimensions, divided by it, still reach
     * the request. For example, 4000x3000 asked at 1000x1000 halves to 2000x1500: factor 2 still
     * fits, factor 4 gives 750 < 1000, so the result is 2. A non-positive request gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * 按宽度缩小解码本地图片并显示
     */
    public static void setPreview(String filePath, ImageView imageView, int width) {
        if (TextUtils.isEmpty(filePath) || imageView == null) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the bounds, so the sample size is known before any pixels
        // are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // Width is used for both bounds, so the image is sampled as if the target were square.
        options.inSampleSize = calculateInSampleSize(options, width, width);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // If decoding fails, the view keeps what it showed before.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * 生成二维码图片（四周留 4 个模块的空白）；内容为空或过长时为 null
     */
    public static Bitmap getQrCode(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        BitMatrix matrix;
        try {
            // Requests a 400x400 matrix; a WriterException yields null.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        } catch (WriterException e) {
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Fills the pixels row by row: y * width + x, with black for set modules and white
                // for the rest.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static boolean saveBitmapToFile(String fileName, Bitmap bitmap) {
        if (bitmap == null || TextUtils.isEmpty(fileName)) {
            return false;
        }
        File file = new File(fileName);
        File parent = file.getParentFile();
        // Missing parent directories are created. If that fails, opening the stream throws and the
        // method returns false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // A ".png" ending in any case selects PNG; everything else becomes JPEG at quality 90.
            Bitmap.CompressFormat format = fileName.toLowerCase(Locale.US).endsWith(".png")
                    ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * 选择图片：拍照（请求码 2，照片写入 output）或从相册选取（请求码 1）
     */
    public static void choosePhoto(final Activity activity, final Uri output) {
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 is the camera and any other item is the album.
                        if (which == 0) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
                            activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            activity.startActivityForResult(intent, REQUEST_PICK_PHOTO);
                        }
                    }
                }).show();
    }

    // ---------- 文件 ----------

    public static void CopyFile(File src, File dest) throws IOException {
        // Nested finally blocks close both streams even when copy throws; dest is overwritten.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Uses an 8 KB buffer. The streams are neither flushed nor closed here, so the caller owns
        // them.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    public static String readFromAssets(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            // Any IOException, such as a missing asset, returns an empty string.
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Deletes depth first, so each directory is empty by the time its own delete runs.
     */
    private static void deleteFiles(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFiles(child);
                }
            }
        }
        file.delete();
    }

    /**
     * 清除应用的缓存文件
     */
    public static void deleteCache(Context context) {
        // The external cache dir is null when external storage is unavailable. Only the contents
        // of both dirs are removed; the dirs themselves stay.
        File[] dirs = {context.getCacheDir(), context.getExternalCacheDir()};
        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            File[] children = dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFiles(child);
                }
            }
        }
    }

    // ---------- 网络与定位 ----------

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only the Wi-Fi type counts; any other connected type returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isGpsOpened(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 打开系统的定位设置页
     */
    public static void openGPS(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * 询问用户是否去打开 GPS
     */
    public static void showGpsSet(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("打开GPS")
                .setMessage("精确定位需要打开GPS，是否现在设置？")
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openGPS(activity);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * 两点间距离，单位米
     */
    public static float distance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        // distanceBetween writes the result in meters into results[0].
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    public static String formatDistance(Context context, float meters) {
        // Below 1000 m the value is truncated, e.g. 999.9 gives "999m". From 1000 m one decimal is
        // shown in the default locale, e.g. 1234 gives "1.2km".
        if (meters < 1000) {
            return ((int) meters) + "m";
        }
        return String.format(Locale.getDefault(), "%.1fkm", meters / 1000f);
    }

    // ---------- 时间 ----------

    /**
     * 距现在多久，time 为秒
     */
    public static String timeSinceNow(Context context, long time) {
        // time is in seconds and is converted to milliseconds. A future time gives a negative
        // delta and therefore "刚刚".
        long millis = time * 1000L;
        long delta = (System.currentTimeMillis() - millis) / 1000;
        if (delta < 60) {
            return "刚刚";
        } else if (delta < 60 * 60) {
            // For example, a delta of 7200 s is past the minute range and gives "2小时前"; 45 days
            // falls through to a date.
            return (delta / 60) + "分钟前";
        } else if (delta < 24 * 60 * 60) {
            return (delta / 3600) + "小时前";
        } else if (delta < 30L * 24 * 60 * 60) {
            return (delta / 86400) + "天前";
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(millis);
        // Dates in the current year omit the year.
        String pattern = then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                ? "MM-dd" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String TimeSinceNow(Context context, long time) {
        return timeSinceNow(context, time);
    }

    /**
     * 从出生到现在的年龄，birthday 为毫秒
     */
    public static String ageSinceNow(Context context, long birthday) {
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(birthday);
        Calendar now = Calendar.getInstance();
        // A birthday in the future reports "0天".
        if (birth.after(now)) {
            return "0天";
        }
        int months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12
                + now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        // The month is not counted until its day of month is reached. For example, 14 calendar
        // months apart but on day 10 against day 15 gives 13 months, shown as "1岁1个月".
        if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        if (months <= 0) {
            // Under one full month, whole elapsed days are counted from the millisecond
            // difference.
            long days = (now.getTimeInMillis() - birthday) / (24L * 60 * 60 * 1000);
            return days + "天";
        }
        int years = months / 12;
        months = months % 12;
        if (years == 0) {
            return months + "个月";
        }
        return months == 0 ? years + "岁" : years + "岁" + months + "个月";
    }

    public static String getDogAgeOfSinceNow(Context context, long birthday) {
        return ageSinceNow(context, birthday);
    }

    // ---------- 设备与应用 ----------

    public static String getVersionName(Context context) {
        return DeviceUtils.getAppVersionName(context);
    }

    public static int getVersionCode(Context context) {
        return DeviceUtils.getAppVersionCode(context);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Avoids repeating the maker when the model name already begins with it.
        if (model.startsWith(manufacturer)) {
            return model;
        }
        return manufacturer + " " + model;
    }

    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The text is hashed as UTF-8 and each byte becomes two lowercase hex digits, giving
            // 32 characters. Any failure returns an empty string.
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
