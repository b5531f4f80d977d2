/*
 * One shop entry; only sid is renamed, to shopId, and the other annotations repeat the field
 * names.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

public class ShopInfo {
	
	@SerializedName("sid")
	public int shopId;
	
	@SerializedName("logo")
	public String logo;
	
	@SerializedName("name")
	public String name;
	
	@SerializedName("title")
	public String title;
	
	@SerializedName("time")
	public long time;
	
}
