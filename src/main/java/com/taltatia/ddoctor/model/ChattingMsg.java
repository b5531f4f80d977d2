/*
 * A single chat message. The SerializedName annotations map the snake_case JSON keys to camelCase
 * fields for Gson, and the other fields use their own names as keys.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

public class ChattingMsg {

    public long cid;
    public long uid; //对应 msgfromuid
    public long rid;
    @SerializedName("create_time")
    public long createTime;
    public String name;
    public String intro;
    public String avatar;
    public String content;
    @SerializedName("update_time")
    public long updateTime;
    public int type;  // 0自己的消息 1医生的消息
    @SerializedName("to_uid")
    public long toUid; // 对应msgtouid
}
