/*
 * Wraps a JSON response whose data object bundles an order, a hospital, its check items and the
 * coupon activity info.
 */
package com.taltatia.ddoctor.health;

import com.google.gson.annotations.SerializedName;
import com.taltatia.ddoctor.model.Hospital;

import java.util.List;

public class CouponDoc {
	public CouponData data;

	public static class CouponData {
		public ExamineOrder order;
		public Hospital hospital;
		@SerializedName("itemlist")
		public List<CheckItem> itemList;
		@SerializedName("activity")
		public CouponInfo couponInfo;
	}
}
