/*
 * Gson target for a fence list reply, with each fence under data.fence.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class XiaoqFenceListDoc
{
	/*
	{"errNo":0,"data":{"fence":[{"fid":1,"uid":50033,"petid":50034,"longitude1":109.854,"latitude1":60.236,"longitude2":110.012,"latitude2":61.114,"longitude3":109.536,"latitude3":61.477,"longitude4":109.398,"latitude4":60.245}]}}
	 */

	public int errNo;


	public FenceList data;

	public static class FenceList
	{
		public List<FenceItem> fence;
	}

	/**
	 * Each fence stores four corner points as numbered longitude and latitude pairs, 1 through 4,
	 * kept in the order the reply gives them.
	 */
	public static class FenceItem
	{
		/**
		 * The fence id, owner uid and pet id are longs, matching the integer ids in the reply.
		 */
		public long fid;
		public long uid;
		public long petid;
		public double longitude1;
		public double latitude1;
		public double longitude2;
		public double latitude2;
		public double longitude3;
		public double latitude3;
		public double longitude4;
		public double latitude4;
	}

}
