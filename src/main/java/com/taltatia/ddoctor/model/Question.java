/*
 * Serializable holder for one question record: poster details, text, picture URLs, counters,
 * flags, timestamps and ids. QuestionModel carries the same set of fields and adds Parcel and
 * JSONObject conversion.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Question implements Serializable {
    public String name;
    public String avatar;
    public String content;
    public List<String> pics;
    public int family;
    public int sex;
    public int reply_num;
    public int rate;
    public int cid;
    public int status;
    public int worm_kill;
    public int immune;
    public long create_time;
    public long update_time;
    public String position;
    public long age;
    public boolean is_answered;
    public int isread;
    public int role;
    public long tid;
    public long qid;
    public long uid;
    public long collecid;
    public int anonymity;
    public long auid;
    public long fromUid;

    public String aName;
    public String aAvatar;

    @SerializedName("dog_name")
    public String dogName;
    @SerializedName("dog_avatar")
    public String dogAvatar;

    public String redContent;

}
