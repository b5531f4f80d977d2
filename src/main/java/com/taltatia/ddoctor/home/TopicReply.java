/*
 * Holds one reply to a topic as parsed by Gson. SerializedName maps snake_case JSON keys such as
 * create_time onto camelCase fields, while the other fields match their keys directly.
 */
package com.taltatia.ddoctor.home;

import com.google.gson.annotations.SerializedName;

public class TopicReply {

    public int rid;

    public long tid;

    @SerializedName("content_type")
    public int type;

    public long uid;

    public String avatar;

    public String name;

    public String position;

    public int family;

    public int role;

    @SerializedName("create_time")
    public long createTime;

    @SerializedName("update_time")
    public long updateTime;

    @SerializedName("hasreply")
    public int hasReply;

    public String content;
}
