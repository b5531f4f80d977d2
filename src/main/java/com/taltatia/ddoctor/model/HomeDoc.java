/*
 * Home screen payload under data: recommended posts, messages and shop entries, the last read from
 * key shop_info.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HomeDoc {
	public HomeData data;

	public static class HomeData {
		public List<PostItem> recommends;

		public List<MessageItem> messages;

		@SerializedName("shop_info")
		public List<ShopInfo> shopList;
	}

}
