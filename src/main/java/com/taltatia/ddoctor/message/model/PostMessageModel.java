package com.taltatia.ddoctor.message.model;

import org.json.JSONObject;

/**
 * A message about one of the user's posts (a reply to it; likes and comments extend it): from whom,
 * on which post (pid), with the message id (mid) that the post screen marks read.
 */
public class PostMessageModel {
    public long mid;
    public long pid;
    public long msgfromuid;
    public String avatar;
    public String name;
    public String content;
    public long update_time;
    public int is_read;

    public PostMessageModel(JSONObject js) {
        mid = js.optLong("mid");
        pid = js.optLong("pid");
        msgfromuid = js.optLong("msgfromuid");
        avatar = js.optString("avatar");
        name = js.optString("name");
        content = js.optString("content");
        update_time = js.optLong("update_time");
        is_read = js.optInt("is_read");
    }
}
