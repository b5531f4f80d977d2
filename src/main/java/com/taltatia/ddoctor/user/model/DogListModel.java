/*
 * Holds a response envelope whose data part bundles one user's profile, that user's dogs and an
 * expert record, plus counts and flags. Annotated fields bind snake_case JSON keys to camelCase
 * names, while unannotated fields take their JSON key from the field name itself. The nested types
 * implement Serializable.
 */
package com.taltatia.ddoctor.user.model;

import com.google.gson.annotations.SerializedName;
import com.taltatia.ddoctor.model.ExpertInfo;

import java.io.Serializable;
import java.util.List;

public class DogListModel{
    /**
     * errNo and errstr carry the status of the response, alongside the payload in data.
     */
    public int errNo;
    public String errstr;
    public MySelfData data;
    
    public static class User implements Serializable{
        public long uid;
        public String did;
        public int role;
        public String name;
        public int sex;
        public long vtime;
        public double x;
        public double y;
        public int q_num;
        public String phone;
        public int score;
        public String vcode;
        public String avatar;
        public String position;
        public String signature;
        public int lastsignindays;
        public int signindays;
        public String thirdpartname;
        public String thirdpartuid;
        public String thirdpartunionid;
        public String passwd;
        /**
         * An annotated field reads the JSON key given in its annotation, not its own name. For
         * example, JSON is_admin fills isAdmin.
         */
        @SerializedName("is_admin")
        public int isAdmin;
        @SerializedName("app_type")
        public int appType;
        @SerializedName("create_time")
        public long createTime;
        @SerializedName("update_time")
        public long updateTime;
        @SerializedName("login_time")
        public long loginTime;
        @SerializedName("circle_post_num")
        public int circlePostNum;
        @SerializedName("circle_reply_num")
        public int circleReplyNum;
        /**
         * The JSON key here is circle_collection_num, although the field says Favorite. Renaming
         * the field alone does not change which key is read.
         */
        @SerializedName("circle_collection_num")
        public int circleFavoriteNum;
        /**
         * This mapping runs the other way: the camelCase key rNum fills the snake_case field
         * r_num.
         */
        @SerializedName("rNum")
        public int r_num;
        @SerializedName("post_add_num")
        public int postAddNum;
        @SerializedName("follow_num")
        public int followNum;
        @SerializedName("fans_num")
        public int fansNum;
        @SerializedName("collection_num")
        public int collectionNum;
    }
    
    /**
     * Dog fields carry no annotations, so names such as update_time must match the JSON keys
     * exactly.
     */
    public class Dog implements Serializable{
        public long did;
        public long uid;
        public String name;
        public int main_acount;
        public int family;
        public String imei;
        public String weight;
        public int sex;
        public String avatar;
        public long birthday;
        public double x;
        public double y;
        public long update_time;
        public long create_time;
    }

    public static class MySelfData implements Serializable {
        public User user;
        /**
         * Keys missing from the JSON leave fields at their Java defaults. So user, dogs and expert
         * can be null, and the int flags zero.
         */
        public List<Dog> dogs; 
        public ExpertInfo expert;
        public int msgnum;
        public int hasfollowed;
        public int hassign;
    }
}
