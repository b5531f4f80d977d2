/*
 * Flat Gson model of one reply: snake_case keys map to camelCase fields through @SerializedName,
 * and the other fields use their own names as keys.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

public class CircleReply {

    public long qid;

    public long pid;

    public long rid;

    public long uid;

    public String name;

    public int sex;

    public int age;

    public int family;

    public int rate;

    public String content;

    public String pic;

    public String avatar;

    @SerializedName("create_time")
    public long createTime;

    @SerializedName("update_time")
    public long updateTime;

    public int status;

    public int type;

    public int cid;

    public int floor;
    
    @SerializedName("reply_num")
    public int replyNum;

    /**
     * Read from key reply_rid; when a key is absent, Gson leaves numeric fields at 0.
     */
    @SerializedName("reply_rid")
    public long replyRid;
}
