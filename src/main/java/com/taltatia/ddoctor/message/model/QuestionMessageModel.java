package com.taltatia.ddoctor.message.model;

import org.json.JSONObject;

/**
 * A reply to one of the user's questions: who answered (auid), in which question (xid), and what.
 */
public class QuestionMessageModel {
    public long msgfromuid;
    public String avatar;
    public String name;
    public int role;
    public String content;
    public long update_time;
    public int is_read;
    public long xid;
    public long auid;

    public QuestionMessageModel(JSONObject js) {
        msgfromuid = js.optLong("msgfromuid");
        avatar = js.optString("avatar");
        name = js.optString("name");
        role = js.optInt("role");
        content = js.optString("content");
        update_time = js.optLong("update_time");
        is_read = js.optInt("is_read");
        xid = js.optLong("xid");
        auid = js.optLong("auid");
    }
}
