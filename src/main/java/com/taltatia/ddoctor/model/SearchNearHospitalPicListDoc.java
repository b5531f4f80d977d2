/*
 * Picture list reply for a hospital search, wrapped as errNo plus data.pictures; each item keeps
 * its ids and path as strings.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SearchNearHospitalPicListDoc implements Serializable{
	/**
	 * Fixed value, so compatible class edits don't change the serialization version.
	 */
	private static final long serialVersionUID = 1L;

	@SerializedName("errNo")
	public int errNo;

	@SerializedName("data")
	public HospitalPicList data;

	public static class HospitalPicList {
		public List<HospitalPicItem> pictures;
	}

	public static class HospitalPicItem {
		public String id;
		public String hid;
		public String path;
		public int status;
	}

}
