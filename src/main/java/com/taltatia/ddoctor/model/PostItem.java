/*
 * A post list entry. see_num keeps its own name, while has_pic, circle_name, reply_num and the
 * timestamps map to camelCase fields. hasPic is a boolean and qids is a single string.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Post item
 */
public class PostItem {
    public long pid;
    public long uid;
    public String name;
    public String avatar;
    public String title;
    public String content;
    public List<String> pics;
    @SerializedName("see_num")
    public int see_num;
    @SerializedName("has_pic")
    public boolean hasPic;
    public int family;
    public int sex;
    @SerializedName("circle_name")
    public String circleName;
    @SerializedName("reply_num")
    public int replyNum;
    @SerializedName("create_time")
    public long createTime;
    @SerializedName("update_time")
    public long updateTime;
    public String qids;
    public long cid;
}
