/*
 * Holds one circle record parsed by Gson from the reply shown below, and can be passed between
 * components as a Parcelable. Fields whose names match the JSON keys map directly, and the
 * snake_case keys are mapped with SerializedName. writeToParcel and the Parcel constructor must
 * write and read the same fields in the same order with the same types, or every later field is
 * read from the wrong bytes.
 */
package com.taltatia.ddoctor.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Circle implements Parcelable
{

	public long cid;
	public long uid;
	public String name;
	public String avatar;
	public String introduction;
	public String tag;
	public String location;

	/**
	 * Maps the "member_num" key onto this camel-case field; the other annotated fields work the
	 * same way.
	 */
	@SerializedName("member_num")
	public int memberNum;

	@SerializedName("post_num")
	public int postNum;

	public int type;

	@SerializedName("create_time")
	public long createTime;

	@SerializedName("update_time")
	public long updateTime;

	/**
	 * Lets Gson build the object through a no-argument constructor before it fills in the fields.
	 */
	public Circle() {}

	@Override
	public int describeContents() {
		// Returns 0 because the parcel holds only primitives and strings, with no file
		// descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(cid);
		dest.writeLong(uid);
		dest.writeString(name);
		dest.writeString(avatar);
		dest.writeString(introduction);
		dest.writeString(tag);
		dest.writeString(location);
		dest.writeInt(memberNum);
		dest.writeInt(postNum);
		dest.writeInt(type);
		dest.writeLong(createTime);
		dest.writeLong(updateTime);
	}

	public Circle(Parcel in) {
		cid = in.readLong();
		uid = in.readLong();
		name = in.readString();
		avatar = in.readString();
		introduction = in.readString();
		tag = in.readString();
		location = in.readString();
		memberNum = in.readInt();
		postNum = in.readInt();
		type = in.readInt();
		createTime = in.readLong();
		updateTime = in.readLong();
	}

	/**
	 * Android uses this creator to rebuild a Circle, or an array of them, from a parcel.
	 */
	public static final Creator<Circle> CREATOR = new Creator<Circle>()
	{
		@Override
		public Circle createFromParcel(final Parcel source) {
			return new Circle(source);
		}

		@Override
		public Circle[] newArray(final int size) {
			return new Circle[size];
		}
	};


}

/*
{
	"cid": 66,  //圈子ID
	"uid": 10001,   //创建者ID
	"name": "测试圈子", //圈子名称
	"avatar": "...",   //圈子头像
	"introduction": "圈子词条",    //圈子简介
	"tag": "杂谈",    //圈子标签（不用动）
	"location": "北京",   //圈子所在地（不用动）
	"member_num": 1,    //圈子成员数
	"post_num": 7,  //圈子内的讨论数
	"type": 1,  //圈子类型
	"create_time": 1394538365,  //创建时间戳
	"update_time": 1398488961    //更新时间戳

}
*/
