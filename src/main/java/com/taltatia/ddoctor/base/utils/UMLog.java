/*
 * Sends named custom events to the Umeng analytics SDK. The UMKEY constants hold the event IDs
 * that callers pass to addLog, which reports them against the application-wide context returned by
 * DogDoctor.instance().
 */
package com.taltatia.ddoctor.base.utils;

import com.taltatia.ddoctor.DogDoctor;
import com.umeng.analytics.MobclickAgent;

public class UMLog {
    public static class UMKEY {
        public final static String SHOP_DETAIL_CALL_PHONE = "SHOP_DETAIL_CALL_PHONE";
        public final static String GOOD_DETAIL_CALL_PHONE = "GOOD_DETAIL_CALL_PHONE";
        public final static String NA_JUMP_SHOP_DETAIL = "NA_JUMP_SHOP_DETAIL";
        public final static String GOOD_DETAIL_JUMP_SHOP = "GOOD_DETAIL_JUMP_SHOP";
        public final static String SHARE_EXPERT = "SHARE_EXPERT";
        public final static String SHARE_SHOP = "SHARE_SHOP";
        public final static String SEARCH_ICON_ONCLICK = "SEARCH_ICON_ONCLICK";
        public final static String MYSHOP_EDIT = "MYSHOP_EDIT";
        public final static String ARTICLETAB = "ARTICLETAB";
        public final static String QUESTION_WIKI_URL = "QUESTION_WIKI_URL";
        public final static String QUESTION4USER = "QUESTION4USER";
        public final static String FOUND_NEARBY_SHOPLIST = "FOUND_NEARBY_SHOPLIST";
    }

    /**
     * Records one occurrence of the event with no extra attributes, using the application instance
     * as the context so it can be called from anywhere without an Activity.
     */
    public static void addLog(String key) {
        MobclickAgent.onEvent(DogDoctor.instance(), key);
    }
}
