/*
 * Gson target for a circle detail reply, with the circle, its posts, a join flag and paging values
 * under data. None of the fields has a SerializedName, so Gson matches each one to a JSON key by
 * its exact Java name.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class CircleDetails
{
//"err_no":0,"data":{"circle":{"cid":64,"uid":50001,"name":"quan","avatar":"...","introduction":"quan","tag":"\u6742\u8c08","location":"bj","member_num":6,"post_num":9,"type":1,"create_time":1391070387,"update_time":1391070387},"posts":[],"join":true,"offset":0,"limit":5,"has_more":false}}

	public String errNo;

	public CircleDetailData data;

	public static class CircleDetailData
	{
		public Circle circle;

		public List<PostItem> posts;

		public boolean join;

		public int offset;

		public int limit;

		public boolean hasMore;
	}

}
