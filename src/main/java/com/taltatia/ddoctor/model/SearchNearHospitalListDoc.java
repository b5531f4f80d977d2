/*
 * Serializable response shape for a page of hospitals: errNo, errstr and data with a hasMore flag
 * and a list of HospitalItem records. Each record holds profile text, coordinates typed as strings
 * rather than numbers, several int flags and staff and collection counts.
 */
package com.taltatia.ddoctor.model;

import java.io.Serializable;
import java.util.List;

public class SearchNearHospitalListDoc implements Serializable {

    /**
     * A fixed serialVersionUID keeps stored instances readable across compatible class changes;
     * HospitalItem declares its own.
     */
    private static final long serialVersionUID = 1L;

    public int errNo;

    public String errstr;

    public HospitalList data;

    public static class HospitalList {
        public boolean hasMore;
        public List<HospitalItem> hospitals;
    }

    public static class HospitalItem implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public long hid;                // 医院id
        public String name;             // 医院名称
        public String user_id;          // 医院系统顶层用户id
        public String address;          // 医院地址
        /**
         * Longitude and latitude are strings, so code needing numbers must parse them, for example
         * with Double.parseDouble, and handle null or malformed text.
         */
        public String longitude;        // 经度
        public String latitude;         // 纬度
        public String phone;            // 医院联系方式
        public int rate;                // 评分
        public String create_date;
        public String reg_time;
        public String review_info;
        public String zzxkz_path;
        public String gsyyzz_path;
        public String zysyszgz_path;
        public String administration;   // 行政
        public String main_department;  // 主要科室
        public String tech_president;   // 技术院长
        public String assistant_part;   // 主治人员
        public String nurse_part;       // 护理人员
        public int assistant;           // 主治人数
        public int nurse;               // 护理人数
        public String hos_device;       // 医院设备
        public String hos_growup_info;  // 成长历程
        public String info;             // 医院介绍
        public String logo;             // logo
        public int status;
        /**
         * The is_* fields are ints rather than booleans; the comments on is_immunity and is_exam
         * give 0 as no and 1 as yes.
         */
        public int is_shop;             // 是否有药房
        public int is_contagion;        // 是否传染病
        public int is_expert;           // 是否专家
        public int is_immunity;         // 是否有驱虫疫，0否1是
        public int is_recommend;        // 是否推荐
        public int is_exam;             // 是否有检验科 0否1是
        public int practice_doctor;     // 执业兽医数量
        public int collec_num;          // 收藏数
        public int visiting_staff;      // 执业助理兽医数量
        public String orientation;      // 医院楼层朝向
        public int scale;               // 医院规模
        public String serviceTags;
        public String openTime;
        public int comment_num;
    }
}
