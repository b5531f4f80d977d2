/*
 * A hospital record in which many fields are renamed from their JSON keys through SerializedName.
 * For example, zzxkz_path lands in clinicPid and gsyyzz_path lands in commercePid, so code uses
 * the Java names while the server uses the keys. Flags such as isExam, isExpert, isImmunity and
 * isRecommend are ints. id is a String and hid is an int.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

public class Hospital {
    public float rate;
    public String id;
    public int hid;
    public String name;
    public String logo;
    public double latitude;
    public double longitude;
    public String address;
    public int hasCollec; //1: 已收藏 0：未收藏
    @SerializedName("zzxkz_path")
    public String clinicPid; // 诊所执照 pid
    public String banner; //海报pid
    @SerializedName("create_date")
    public String createDate; //成立时间
    public int status; //认证状态 2:认证 4:签约
    public String scale; //占地面积
    public String phone;
    @SerializedName("openTime")
    public String openTime;
    @SerializedName("gsyyzz_path")
    public String commercePid; //工商营业执照PID

    @SerializedName("tech_president")
    public String president; //院长(负责人姓名)

    @SerializedName("visiting_staff")
    public int staffCount; //坐诊医师数

    public String administration; //行政编码

    @SerializedName("is_exam")
    public int isExam;

    @SerializedName("practice_doctor")
    public String practiceDoctor; //学术负责人(主管执业兽医)

    @SerializedName("hos_device")
    public String devices; //主要设备

    @SerializedName("comment_num")
    public int commentNum;

    @SerializedName("is_contagion")
    public int isContagion; //1 有传染病房

    @SerializedName("main_department")
    public String fields; //临床学科


    public String comment;

    @SerializedName("is_expert")
    public int isExpert;

    @SerializedName("is_immunity")
    public int isImmunity;

    @SerializedName("verifyinfo")
    public String verifyInfo;

    @SerializedName("serviceTags")
    public String serviceTag;

    /**
     * The JSON key orientation is stored in introduction and hos_growup_info in history. Search
     * for the key, not the field name, when tracing server data.
     */
    @SerializedName("orientation")
    public String introduction;

    @SerializedName("hos_growup_info")
    public String history; //发展历史

    @SerializedName("is_recommend")
    public int isRecommend; //推荐医院更多属性

    public String info;
}
