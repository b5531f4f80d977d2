/*
 * One user profile: account and third-party login fields, counters, x and y coordinates and the
 * user's dogs. @SerializedName maps snake_case JSON keys such as create_time and circle_post_num
 * onto camelCase fields.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserInfo {

    public String phone;
    public String passwd;
    @SerializedName("create_time")
    public long createTime;
    public String signature;
    public String name;
    public String thirdpartuid;
    public String thirdpartname;
    public long vtime;
    public long uid;
    @SerializedName("update_time")
    public long updateTime;
    public String avatar;
    public int role;
    @SerializedName("login_time")
    public long loginTime;
    public String vcode;
    public int sex;
    public int score;
    public double x;
    public double y;
    public int hasMsg;
    public String position;

    @SerializedName("circle_post_num")
    public int circlePostNum;       // 帖子总数
    /**
     * The key circle_collection_num lands in a field named circleFavoriteNum, so both names matter
     * when tracing this value.
     */
    @SerializedName("circle_collection_num")
    public int circleFavoriteNum;   // 收藏数
    @SerializedName("circle_reply_num")
    public int circleReplyNum;      // 回复数
    @SerializedName("is_admin")
    public int isAdmin;             // 是否是圈子管理员
    public List<DogInfo> dogs;      // 狗信息
}
