/*
 * Holds a coupon activity parsed from JSON, with SerializedName mapping the JSON keys. It carries
 * the name and detail text, start, end, create and update timestamps as longs, status, activity
 * id, city code, the hid_list string, the chit_price value and the chit_bg picture.
 */
package com.taltatia.ddoctor.health;

import com.google.gson.annotations.SerializedName;

public class CouponInfo {
	@SerializedName("act_name")
	public String title;
	@SerializedName("act_detail")
	public String content;
	@SerializedName("act_start_time")
	public long startTime;
	@SerializedName("act_end_time")
	public long endTime;
	@SerializedName("create_time")
	public long createTime;
	@SerializedName("updatetime")
	public long updateTime;
	public int status;
	@SerializedName("actid")
	public int actId;
	@SerializedName("city_code")
	public String cityCode;
	@SerializedName("hid_list")
	public String hidList;
	@SerializedName("chit_price")
	public float price;
	@SerializedName("chit_bg")
	public String pic;
}
