/*
 * Gson-mapped record for one hospital photo; its path becomes the thumbnail and full-size URLs.
 */
package com.taltatia.ddoctor.member;

import com.google.gson.annotations.SerializedName;

public class PhotoItem {
    public int id;
    public int hid;
    public String path;
    @SerializedName("create_time")
    public long createTime;
    @SerializedName("updatetime")
    public long updateTime;
}
