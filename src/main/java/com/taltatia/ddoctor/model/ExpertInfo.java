/*
 * An expert profile record made up mostly of string fields. The question count, reply count,
 * weekly reply count, comment count and both timestamps are mapped from snake_case keys through
 * SerializedName.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

/**
 * Expert Info
 */
public class ExpertInfo {
    public String avatar;
    public int status;
    /**
     * rate is a float while rate1 to rate5 are strings, so those five need parsing before any
     * arithmetic.
     */
    public float rate;
    public int eid;
    public int expert_type;
    public long uid;
    public String rname;
    public String ravatar;
    public String rate1;
    public String rate2;
    public String rate3;
    public String rate4;
    public String rate5;
    public String title;
    public String location;
    public String workyears;
    public String position;
    public String education;
    public String skill;
    public String introduction;
    public String goodpercet;
    public String verifyinfo;
    public String weirenzhuang;
    public String phone;
    public String tags;
    public String app_type;
    @SerializedName("q_num")
    public int questionNum;
    @SerializedName("r_num")
    public int replyNum;
    @SerializedName("week_r_num")
    public int wreplyNum; //7日内回复数
    @SerializedName("comment_num")
    public int commentNum; //评论数
    @SerializedName("create_time")
    public long createTime;
    @SerializedName("update_time")
    public long updateTime;
}
