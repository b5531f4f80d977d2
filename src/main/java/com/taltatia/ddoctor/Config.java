/*
 * Keeps the signed-in user, drafts, walk totals, push and UI flags, and two server-fetched option
 * lists in one private SharedPreferences file, always opened by prefs() through the application
 * context. Plain values go through putString and getString, where a missing key reads as the empty
 * string; objects are stored as JSON and read back with getJson, which yields null for empty or
 * unparsable text. The two server lists follow a read-through pattern: a getter returns whatever
 * is cached now and may also start a request, and that request's success listener overwrites the
 * cache for later calls. The walk getters check the saved date first, so totals from another day
 * read as zero.
 */
package com.taltatia.ddoctor;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.taltatia.ddoctor.member.TagItem;
import com.taltatia.ddoctor.member.TagListDoc;
import com.taltatia.ddoctor.model.ConfigDoc;
import com.taltatia.ddoctor.model.DogType;
import com.taltatia.ddoctor.model.SearchHistoryData;
import com.taltatia.ddoctor.model.UserInfo;
import com.taltatia.ddoctor.search.SearchLocationService;
import com.taltatia.ddoctor.utils.NetworkRequest;
import com.umeng.message.UmengRegistrar;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 用户登录状态与本地配置，保存在 SharedPreferences 中
 */
public class Config {
    /**
     * All keys below share this one file; renaming it or a key strands the values already saved,
     * because readers then find nothing and fall back to their defaults.
     */
    private static final String PREF_NAME = "ddoctor_config";

    private static final String KEY_USER_TOKEN = "user_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_PHONE = "user_phone";
    private static final String KEY_USER_INFO = "user_info";
    /**
     * Prefix only: the caller's draft key is appended, so each draft kind, such as doctor_info,
     * gets its own entry.
     */
    private static final String KEY_EDIT_INFO = "edit_info_";
    private static final String KEY_EDIT_POST_TITLE = "edit_post_title";
    private static final String KEY_EDIT_POST_CONTENT = "edit_post_content";
    private static final String KEY_EDIT_ASK = "edit_ask";
    private static final String KEY_SEARCH_HISTORY = "search_history";
    private static final String KEY_TRACE_TIME = "trace_time";
    private static final String KEY_TRACE_DISTANCE = "trace_distance";
    private static final String KEY_TRACE_DATE = "trace_date";
    /**
     * Holds the wall-clock time of the last saveTraceDate call, letting isTraceOfToday reject a
     * day of the month that matches but belongs to another month or year.
     */
    private static final String KEY_TRACE_DATE_SAVED_AT = "trace_date_saved_at";
    private static final String KEY_XIAOQ_FOLLOW = "xiaoq_follow";
    private static final String KEY_XIAOQ_FENCE = "xiaoq_fence";
    private static final String KEY_XQ_DOG_BIND = "xq_dog_bind";
    private static final String KEY_PUSH_ID_SENT = "push_id_sent";
    private static final String KEY_HOME_DIALOG = "home_dialog";
    private static final String KEY_NOTIFICATION = "notification_enabled";
    private static final String KEY_REPORT_UPLOADED = "report_uploaded";
    private static final String KEY_GEO_INFO = "geo_info";
    private static final String KEY_APP_CONFIG = "app_config";
    private static final String KEY_ITEM_TAGS = "item_tags";

    // 分类（狗的品种、圈子标签）与版本信息
    private static final String APP_CONFIG_URL = "http://api.example/app/v1/version";
    // 医院/医生资料的选项标签
    private static final String ITEM_TAGS_URL = "http://api.example/app/v1/items";

    /**
     * One Gson instance serves every read and write here; each getJson call parses the text
     * afresh, so a caller gets a new object and editing it never changes the stored copy.
     */
    private static final Gson sGson = new Gson();
    // 每个进程启动后各刷新一次服务端配置
    private static boolean sAppConfigRequested;
    // 资料选项：本进程已取到过
    private static boolean sItemTagsRefreshed;

    /**
     * Going through the application context makes every caller open the same preferences file,
     * whatever Context it holds.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        // apply() writes to disk in the background and returns at once, while the in-memory values
        // are updated immediately, so a read right after already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    private static String getString(Context context, String key) {
        // A missing key reads as the empty string, which is what isLogin and getJson test for.
        return prefs(context).getString(key, "");
    }

    // 以 JSON 保存的对象，没有或已损坏时为 null
    private static <T> T getJson(Context context, String key, Type type) {
        String json = getString(context, key);
        // Empty means the key was never saved, or was cleared with an empty string, as
        // saveEditInfo does for a null map.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Any exception from parsing is caught below, so corrupt data looks the same to
            // callers as absent data.
            return sGson.fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------- 登录状态 ----------

    public static String getUserToken(Context context) {
        return getString(context, KEY_USER_TOKEN);
    }

    public static String getUserToken() {
        // Uses the app singleton as the Context, so callers without one can still read the token.
        return getUserToken(DogDoctor.getInstance());
    }

    public static void saveUserToken(Context context, String token) {
        putString(context, KEY_USER_TOKEN, token);
    }

    public static boolean isLogin(Context context) {
        // Logged in means only that a non-empty token is stored; nothing here checks the token
        // with the server.
        return !TextUtils.isEmpty(getUserToken(context));
    }

    public static long getUserId(Context context) {
        // The uid inside the saved user-info JSON wins; the separately saved id is read only while
        // a token exists, so with no user info and no token the result is 0 even if an old id is
        // still stored.
        UserInfo info = getUserInfo(context);
        if (info != null) {
            return info.uid;
        }
        return isLogin(context) ? prefs(context).getLong(KEY_USER_ID, 0) : 0;
    }

    public static void saveUserId(Context context, long uid) {
        prefs(context).edit().putLong(KEY_USER_ID, uid).apply();
    }

    public static String getUserPhone(Context context) {
        return getString(context, KEY_USER_PHONE);
    }

    public static void saveUserPhone(Context context, String phone) {
        putString(context, KEY_USER_PHONE, phone);
    }

    /**
     * 当前用户信息，未登录或未保存时为 null
     */
    public static UserInfo getUserInfo(Context context) {
        return getJson(context, KEY_USER_INFO, UserInfo.class);
    }

    public static void saveUserInfo(Context context, String userInfoJson) {
        putString(context, KEY_USER_INFO, userInfoJson);
    }

    // ---------- 推送 ----------

    /**
     * 尚未上报给服务端的推送注册 id，已上报时为空
     */
    public static String getPushUserId(Context context) {
        // Once the sent flag is set the id reads as empty, so a caller that uploads only non-empty
        // ids and then calls setPushIdSendFlag(true) sends it once; a null registration id also
        // becomes empty.
        if (prefs(context).getBoolean(KEY_PUSH_ID_SENT, false)) {
            return "";
        }
        String id = UmengRegistrar.getRegistrationId(context);
        return id == null ? "" : id;
    }

    public static void setPushIdSendFlag(Context context, boolean sent) {
        prefs(context).edit().putBoolean(KEY_PUSH_ID_SENT, sent).apply();
    }

    public static boolean isNotificationEnabled(Context context) {
        // Defaults to true, so notifications count as on until they are turned off.
        return prefs(context).getBoolean(KEY_NOTIFICATION, true);
    }

    public static void setNotificationEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATION, enabled).apply();
    }

    public static boolean getHomeDialogFlag(Context context) {
        return prefs(context).getBoolean(KEY_HOME_DIALOG, false);
    }

    public static void saveHomeDialogFlag(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_HOME_DIALOG, shown).apply();
    }

    public static boolean getReportUploaded(Context context) {
        return prefs(context).getBoolean(KEY_REPORT_UPLOADED, false);
    }

    public static void setReportUploaded(Context context, boolean uploaded) {
        prefs(context).edit().putBoolean(KEY_REPORT_UPLOADED, uploaded).apply();
    }

    // ---------- 草稿 ----------

    /**
     * 入驻资料草稿（doctor_info、hospital_info、shop_info），没有时为 null
     */
    public static Map<String, String> getEditInfo(Context context, String key) {
        // The anonymous TypeToken subclass carries the Map<String, String> generic type that Gson
        // needs to rebuild the map.
        return getJson(context, KEY_EDIT_INFO + key, new TypeToken<Map<String, String>>() {
        }.getType());
    }

    public static void saveEditInfo(Context context, String key, Map<String, String> info) {
        // A null map is stored as the empty string, which getEditInfo then reports as null, so
        // passing null clears the draft.
        putString(context, KEY_EDIT_INFO + key, info == null ? "" : sGson.toJson(info));
    }

    public static String getEditPostTitle(Context context) {
        return getString(context, KEY_EDIT_POST_TITLE);
    }

    public static void saveEditPostTitle(Context context, String title) {
        putString(context, KEY_EDIT_POST_TITLE, title);
    }

    public static String getEditPostCONTENT(Context context) {
        return getString(context, KEY_EDIT_POST_CONTENT);
    }

    public static void saveEditPostCONTENT(Context context, String content) {
        putString(context, KEY_EDIT_POST_CONTENT, content);
    }

    public static String getEditAsk(Context context) {
        return getString(context, KEY_EDIT_ASK);
    }

    public static void saveEditAsk(Context context, String ask) {
        putString(context, KEY_EDIT_ASK, ask);
    }

    public static SearchHistoryData getSearchHistory(Context context) {
        // The caller supplies the history as JSON text; text that does not parse as
        // SearchHistoryData reads back as null.
        return getJson(context, KEY_SEARCH_HISTORY, SearchHistoryData.class);
    }

    public static void saveSearchHistory(Context context, String historyJson) {
        putString(context, KEY_SEARCH_HISTORY, historyJson);
    }

    // ---------- 遛狗 ----------

    // 记录的是当天的数据，日期变了就从零开始
    private static boolean isTraceOfToday(Context context) {
        // -1 means no date was ever saved, and that case counts as today below.
        int date = prefs(context).getInt(KEY_TRACE_DATE, -1);
        Calendar now = Calendar.getInstance();
        long savedAt = prefs(context).getLong(KEY_TRACE_DATE_SAVED_AT, 0);
        // With both a date and a timestamp, the timestamp's year and day of year must match now;
        // for example, saved on 5 March and read on 5 April gives the same day of the month but a
        // different DAY_OF_YEAR, so the result is false.
        if (date != -1 && savedAt > 0) {
            Calendar saved = Calendar.getInstance();
            saved.setTimeInMillis(savedAt);
            if (saved.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                    || saved.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
                return false;
            }
        }
        // The stored value is compared with Calendar.DATE, the day of the month, so saveTraceDate
        // must be given that; when there is no timestamp, this comparison alone decides.
        return date == -1 || date == now.get(Calendar.DATE);
    }

    public static long getTraceTime(Context context) {
        // Totals from another day read as 0 but stay stored until the next save overwrites them.
        return isTraceOfToday(context) ? prefs(context).getLong(KEY_TRACE_TIME, 0) : 0;
    }

    public static void saveTraceTime(Context context, long seconds) {
        prefs(context).edit().putLong(KEY_TRACE_TIME, seconds).apply();
    }

    public static int getTraceDistance(Context context) {
        return isTraceOfToday(context) ? prefs(context).getInt(KEY_TRACE_DISTANCE, 0) : 0;
    }

    public static void saveTraceDistance(Context context, int distance) {
        prefs(context).edit().putInt(KEY_TRACE_DISTANCE, distance).apply();
    }

    public static void saveTraceDate(Context context, int date) {
        // The date and its timestamp go into one edit, so they are written together.
        prefs(context).edit().putInt(KEY_TRACE_DATE, date)
                .putLong(KEY_TRACE_DATE_SAVED_AT, System.currentTimeMillis()).apply();
    }

    // ---------- 小Q ----------

    public static String getXiaoqFollow(Context context) {
        return getString(context, KEY_XIAOQ_FOLLOW);
    }

    public static void saveXiaoqFollow(Context context, String json) {
        putString(context, KEY_XIAOQ_FOLLOW, json);
    }

    public static String getXiaoqFence(Context context) {
        return getString(context, KEY_XIAOQ_FENCE);
    }

    public static void saveXiaoqFence(Context context, String json) {
        putString(context, KEY_XIAOQ_FENCE, json);
    }

    public static void saveXqDogBind(Context context, boolean bind) {
        prefs(context).edit().putBoolean(KEY_XQ_DOG_BIND, bind).apply();
    }

    // ---------- 位置 ----------

    public static SearchLocationService.GeoInfo getGeoLocationInfo(Context context) {
        return getJson(context, KEY_GEO_INFO, SearchLocationService.GeoInfo.class);
    }

    // ---------- 服务端配置：品种、圈子标签、资料选项 ----------

    private static ConfigDoc.ConfigData getAppConfig(Context context) {
        String json = getString(context, KEY_APP_CONFIG);
        // 每个进程刷新一次；还没有缓存时每次都去取
        if (!sAppConfigRequested || TextUtils.isEmpty(json)) {
            // The flag is raised before the request, so later calls in this process don't start a
            // second one while it runs; the error listener lowers it again so a later call
            // retries.
            sAppConfigRequested = true;
            requestAppConfig(context.getApplicationContext());
        }
        // Returns the cache as it is now; a request just started fills it only later, so on a
        // fresh install the first calls see null and the getters below return empty lists.
        return getJson(context, KEY_APP_CONFIG, ConfigDoc.ConfigData.class);
    }

    private static void requestAppConfig(final Context context) {
        NetworkRequest.get(APP_CONFIG_URL, ConfigDoc.class, new Response.Listener<ConfigDoc>() {
            @Override
            public void onResponse(ConfigDoc response) {
                // Only a reply with errNo 0 and data replaces the cache; any other reply leaves
                // both the old cache and the raised flag, so no new request goes out in this
                // process unless the cache is empty.
                if (response != null && response.errNo == 0 && response.data != null) {
                    putString(context, KEY_APP_CONFIG, sGson.toJson(response.data));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 下次启动再取
                sAppConfigRequested = false;
            }
        });
    }

    public static List<DogType> getDogTypes() {
        ConfigDoc.ConfigData data = getAppConfig(DogDoctor.getInstance());
        if (data == null || data.family == null) {
            // Returns a new empty list rather than null, so callers can iterate without checks.
            return new ArrayList<DogType>();
        }
        // This list was parsed just now, so changes made to it are not saved.
        return data.family;
    }

    public static DogType getDog(Context context, int family) {
        ConfigDoc.ConfigData data = getAppConfig(context);
        if (data != null && data.family != null) {
            // Linear search by id that returns the first match, or null when the id is absent or
            // the config has not arrived yet.
            for (DogType type : data.family) {
                if (type.id == family) {
                    return type;
                }
            }
        }
        return null;
    }

    /**
     * 品种 id 对应的名称，未知时为空串
     */
    public static String getDogTypeName(int family) {
        DogType type = getDog(DogDoctor.getInstance(), family);
        // A type that has no name also yields the empty string.
        return type == null || type.name == null ? "" : type.name;
    }

    public static String getDogTypeName(String family) {
        try {
            // Surrounding spaces are trimmed, so " 12 " looks up 12; null, non-numeric or
            // out-of-range text lands in the catch and gives the empty string.
            return getDogTypeName(Integer.parseInt(family.trim()));
        } catch (Exception e) {
            return "";
        }
    }

    public static List<String> getCircleTags(Context context) {
        ConfigDoc.ConfigData data = getAppConfig(context);
        if (data == null || data.circle_tags == null) {
            return new ArrayList<String>();
        }
        return data.circle_tags;
    }

    public static List<TagItem> getItemTags(Context context) {
        String json = getString(context, KEY_ITEM_TAGS);
        // 每个进程刷新一次；还没有缓存时每次都去取
        if (!sItemTagsRefreshed || TextUtils.isEmpty(json)) {
            // Unlike the app config, the flag here is raised only by a successful reply, so every
            // call before one succeeds starts another request.
            requestItemTags(context.getApplicationContext());
        }
        TagListDoc.TagListData data = getJson(context, KEY_ITEM_TAGS, TagListDoc.TagListData.class);
        // The cache is returned even while a refresh is pending; an empty list means nothing
        // usable is cached yet.
        if (data == null || data.items == null) {
            return new ArrayList<TagItem>();
        }
        return data.items;
    }

    private static void requestItemTags(final Context context) {
        NetworkRequest.get(ITEM_TAGS_URL, TagListDoc.class, new Response.Listener<TagListDoc>() {
            @Override
            public void onResponse(TagListDoc response) {
                // A reply without an item list neither marks the refresh done nor touches the
                // cache.
                if (response != null && response.data != null && response.data.items != null) {
                    sItemTagsRefreshed = true;
                    putString(context, KEY_ITEM_TAGS, sGson.toJson(response.data));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // 下次用到时再取
            }
        });
    }
}
