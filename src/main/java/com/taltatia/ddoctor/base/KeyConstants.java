/*
 * Holds the app keys and ids for third-party platforms and the storage service as fixed private
 * strings, each exposed through a static getter that returns it unchanged.
 */
package com.taltatia.ddoctor.base;

/**
 * 第三方平台的应用 key（占位值，需换成各平台申请到的 key）
 */
public class KeyConstants {
    /**
     * These are compile-time constants, so changing a key means editing this source and
     * rebuilding.
     */
    private static final String WEIBO_APP_KEY = "WEIBO_APP_KEY";
    private static final String QQ_APP_KEY = "QQ_APP_ID";
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
    private static final String OSS_ACCESS_KEY = "OSS_ACCESS_KEY_ID";
    private static final String OSS_SECRET_KEY = "OSS_ACCESS_KEY_SECRET";

    public static String getWeiboAppKey() {
        return WEIBO_APP_KEY;
    }

    public static String getQQAppKey() {
        return QQ_APP_KEY;
    }

    public static String getWeChatAppId() {
        return WX_APP_ID;
    }

    public static String getWeChatAppSecret() {
        return WX_APP_SECRET;
    }

    public static String getOssAccessKey() {
        return OSS_ACCESS_KEY;
    }

    /**
     * The method name is spelled exactly like this, and callers must use this spelling.
     */
    public static String getOssScrectKey() {
        return OSS_SECRET_KEY;
    }
}
