/*
 * Holds one examination order as Gson reads it from JSON: each annotated field takes the key named
 * in its SerializedName, and every other field takes the key spelled like itself.
 */
package com.taltatia.ddoctor.health;

import com.google.gson.annotations.SerializedName;

public class ExamineOrder {

    @SerializedName("examineid")
    public int id;

    @SerializedName("actid")
    public int actId;

    /**
     * With no annotation, this field binds only to a JSON key spelled exactly "price"; the same
     * applies to status, rate, rate_content, hid, uid and result.
     */
    public float price;

    @SerializedName("examine_name")
    public String examineName;

    @SerializedName("dogname")
    public String dogName;

    @SerializedName("dogbirthday")
    public long birthday;

    @SerializedName("dogsex")
    public int dogSex;

    @SerializedName("dogfamily")
    public String dogFamily;

    @SerializedName("examineitems")
    public String examineItems;

    @SerializedName("create_time")
    public long createTime;

    public int status;

    public float rate;

    public String rate_content;

    @SerializedName("result_pic")
    public String pic;

    @SerializedName("unique_code")
    public String uniqueCode;

    @SerializedName("updatetime")
    public long updateTime;

    public int hid;

    public int uid;

    public String result;
}
