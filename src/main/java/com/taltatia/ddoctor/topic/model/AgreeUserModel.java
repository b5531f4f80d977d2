/*
 * Builds one agreeing-user record from a JSON object. Two records count as equal when their uid
 * values match, whatever the other fields hold.
 */
package com.taltatia.ddoctor.topic.model;

import org.json.JSONObject;

public class AgreeUserModel {
    public String aid;
    public String sid;
    public String tid;
    public long uid;
    public String avartar;
    public String avatar;

    @Override
    public boolean equals(Object o) {
        return (o instanceof AgreeUserModel
                && ((AgreeUserModel) o).uid == uid);
    }

    /**
     * "aid": "aid-1437194981-1",
     * "sid": "sid-1437194981-1",
     * "tid": "tid-1437194981-1",
     * "uid": 1,
     * "avartar": "http://..." ,
     * “avatar": "http://..."
     *
     */
    public AgreeUserModel(JSONObject data) {
        // A null data makes the first optString throw, and the catch then leaves every field at
        // null or 0. Missing keys give empty strings and a uid of 0.
        try {
            aid = data.optString("aid");
            sid = data.optString("sid");
            tid = data.optString("tid");
            uid = data.optLong("uid");
            avartar = data.optString("avartar");
            avatar = data.optString("avatar");
        }
        catch (Throwable e) {

        }
    }

    public AgreeUserModel () {

    }
}
