/*
 * Maps screen class names to the page names reported for analytics, and holds the event ids for
 * the dog-walk trace and treasure events. The table is filled once in the static block, and
 * getAnalyticName is a plain lookup in it.
 */
package com.taltatia.ddoctor;

import java.util.HashMap;
import java.util.Map;

/**
 * Umeng page names and event ids: screens report their page under the name given here,
 * screens not listed are not reported as pages.
 */
public class Analytics {

    public static final String START_TRACE_EVENT = "event_dogwalk_trace_start";
    public static final String END_TRACE_EVENT = "event_dogwalk_trace_end";
    public static final String DIG_TREASE_EVENT = "event_dogwalk_dig_treasure";
    public static final String GET_TREASE_EVENT = "event_dogwalk_get_treasure";

    private static final Map<String, String> PAGE_NAMES = new HashMap<String, String>();

    static {
        PAGE_NAMES.put("HomeFragment", "首页");
        PAGE_NAMES.put("PostFragment", "帖子");
        PAGE_NAMES.put("QuestionFragment", "问答");
        PAGE_NAMES.put("ShowPicFragment", "晒图");
        PAGE_NAMES.put("FindFragment", "发现");
        PAGE_NAMES.put("CircleFragment", "圈子");
        PAGE_NAMES.put("MessageFragment", "消息");
        PAGE_NAMES.put("TraceFragment", "遛狗");
        PAGE_NAMES.put("MyFragment", "我的");
        // MyFragment and UserFragment share one page name, so both screens report as the same
        // page.
        PAGE_NAMES.put("UserFragment", "我的");
        PAGE_NAMES.put("SearchActivity", "搜索");
        PAGE_NAMES.put("SearchAllActivity", "搜索结果");
    }

    /**
     * The lookup is by exact string, so any class not put in the table above yields null,
     * including a subclass under its own name.
     */
    public static String getAnalyticName(String className) {
        return PAGE_NAMES.get(className);
    }
}
