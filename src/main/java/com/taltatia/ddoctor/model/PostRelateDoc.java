/*
 * Related content payload whose question key holds a CircleReply list.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class PostRelateDoc {
	
	public PostRelateData data;

	public static class PostRelateData {
		public List<CircleReply> question;
	}
	
}
