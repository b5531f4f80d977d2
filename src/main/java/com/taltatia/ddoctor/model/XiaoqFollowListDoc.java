/*
 * Gson target for a follow-mode list reply; each entry under data.followmod links a user and a pet
 * to an integer radius.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class XiaoqFollowListDoc
{
	/*
	{"errNo":0,"data":{"followmod":[{"fid":2,"uid":50035,"petid":50036,"radius":235}]}}
	 */

	public int errNo;

	public FollowList data;

	public static class FollowList
	{
		public List<FollowItem> followmod;
	}

	public static class FollowItem
	{
		public long fid;
		public long uid;
		public long petid;
		public int radius;
	}
}
