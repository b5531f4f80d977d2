package com.taltatia.ddoctor.message.model;

import org.json.JSONObject;

/**
 * One group of the message list's header (likes, comments or post replies): how many are unread and the latest.
 */
public class LittleMessageModel {
    public int count;
    public Info info;

    public static class Info {
        public String name;
        public long update_time;
    }

    public LittleMessageModel(JSONObject js) {
        if (js == null) {
            return;
        }
        count = js.optInt("count");
        JSONObject infoJs = js.optJSONObject("info");
        if (infoJs != null) {
            info = new Info();
            info.name = infoJs.optString("name");
            info.update_time = infoJs.optLong("update_time");
        }
    }
}
