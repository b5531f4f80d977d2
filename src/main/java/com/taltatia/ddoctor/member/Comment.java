/*
 * Plain data holder for one comment entry, its public fields filled by Gson from JSON.
 */
package com.taltatia.ddoctor.member;

import com.google.gson.annotations.SerializedName;

public class Comment {
    public int id;
    public String name;
    public float rate;
    public String avatar;
    public String content;
    /**
     * Gson reads this field from the JSON key create_time.
     */
    @SerializedName("create_time")
    public long createTime;
    public int uid;
    public int hid;
    public int family;
    public int role;
    public String position;
    public String location;
    public String expertposition;
}
