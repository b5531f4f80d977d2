/*
 * Shared constants naming the Intent and Bundle keys, request codes and result codes that screens
 * exchange.
 */
package com.taltatia.ddoctor.utils;

/**
 * 页面间传递的键名、请求码与返回码
 */
public class DogConstans {
    // 接口返回的数据字段
    public static final String JSON_KEY_DATA = "data";

    // 选图
    public static final String BUNDLE_IMAGESELECT_TAG = "BUNDLE_IMAGESELECT_TAG";
    public static final String BUNDLE_IMAGESELECT_MAXALLOW = "BUNDLE_IMAGESELECT_MAXALLOW";
    public static final String BUNDLE_IMAGEARRAY = "BUNDLE_IMAGEARRAY";
    /**
     * Request codes and result codes are compared separately in onActivityResult, so both can be 1
     * here.
     */
    public static final int REQUEST_CODE_IMAGE = 1;
    public static final int RESULT_CODE_IMAGEARRAY = 1;
    public static final int REQUEST_CODE_ALBUM_DELETE = 4;

    // 从“是否有狗”页进入添加狗狗
    public static final int REQUEST_CODE_DOG_IFHAS_ACTIVITY = 600;
}
