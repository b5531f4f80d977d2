/*
 * A dog profile record. Only createTime and updateTime are renamed from snake_case JSON keys;
 * every other field is matched by its own name.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

/**
 * Dog info.
 */
public class DogInfo {
    public long did;
    public long uid;
    public long birthday;
    public String avatar;
    public String name;
    @SerializedName("create_time")
    public long createTime;
    @SerializedName("update_time")
    public long updateTime;
    public int family;
    public int sex;
    public int main_acount;
    public String weight;

    public double x;
    public double y;
    public String imei;
}
