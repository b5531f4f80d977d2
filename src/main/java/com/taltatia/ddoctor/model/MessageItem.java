/*
 * One message record; sub_type, create_time and update_time are renamed into camelCase, the rest
 * keep their JSON key names.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

public class MessageItem {
	public long mid;

	public String content;

	public int type;

	public int xid;

	public int count;

	@SerializedName("sub_type")
	public int subType;

	public long uid;

	@SerializedName("create_time")
	public long createTime;

	@SerializedName("update_time")
	public long updateTime;
}
