package com.taltatia.ddoctor.message.model;

import org.json.JSONObject;

/**
 * A message about the user's writing (a reply to a post; likes and comments extend it): from whom, about which
 * post reply or pet picture (target, xid), with the message id (mid) that the detail screen marks read.
 */
public class PostMessageModel {
    public static final String TARGET_PICTURE = "picture";

    public long mid;
    public String target;
    public long xid;
    public long msgfromuid;
    public String avatar;
    public String name;
    public String content;
    public long update_time;
    public int is_read;

    public PostMessageModel(JSONObject js) {
        mid = js.optLong("mid");
        target = js.optString("target");
        xid = js.optLong("xid");
        msgfromuid = js.optLong("msgfromuid");
        avatar = js.optString("avatar");
        name = js.optString("name");
        content = js.optString("content");
        update_time = js.optLong("update_time");
        is_read = js.optInt("is_read");
    }
}
