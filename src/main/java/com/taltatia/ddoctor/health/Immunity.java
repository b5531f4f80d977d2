/*
 * Gson-mapped immunity type record; JSON keys imtypeid, create_time and updatetime fill id and the
 * two timestamps.
 */
package com.taltatia.ddoctor.health;

import com.google.gson.annotations.SerializedName;

public class Immunity {
	
	@SerializedName("imtypeid")
	public int id;
	public String name;
	public String content;
	public int status;
	
	@SerializedName("create_time")
	public long createTime;
	
	@SerializedName(value = "updatetime")
	public long updateTime;
}
