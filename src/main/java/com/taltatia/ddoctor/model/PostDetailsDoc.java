/*
 * Post detail payload: the post itself plus its replies, under key replys.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class PostDetailsDoc {
	public PostDetailsData data;

	public static class PostDetailsData {
		public PostItem post;
		
		public List<CircleReply> replys;
	}

	
}
