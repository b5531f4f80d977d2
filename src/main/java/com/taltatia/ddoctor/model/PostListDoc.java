/*
 * Gson target for a post list reply; only data.posts is mapped, so Gson skips the paging keys in
 * the reply.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

/**
 * {"err_no":0,"data":{"posts":[{"puid":57,"cid":52,"author":"...","avatar":"...","photo":"","type":5,"title":"小月刚看到!","content":"","post_id":57,"like":0,"reply":0,"route":"...","time":1394443240,"flag":1}],"offset":0,"limit":10,"has_more":true}}
 */
public class PostListDoc
{




	public PostListData data;

	public static class PostListData{
		public List<PostItem> posts;
	}
}
