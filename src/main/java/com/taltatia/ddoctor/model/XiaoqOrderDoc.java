/*
 * Gson target for an order reply. Only name, phone, address, content and msg are mapped into
 * Order, so Gson skips the other order keys such as totals and status.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

public class XiaoqOrderDoc
{
//{"errNo":0,"data":{"order":{"oid":26767,"uid":50005,"imie":"12345678","products":"xiaoqibao","courier":"arduino","ocode":"G6YqMwsUqM","total":"239.66","paid":"280.00","txfee":"100.00","status":"0","paystat":"0","traceid":"","postsnap":"","name":"...","phone":"...","address":"...","content":"","msg":"","ctime":1402311960,"commtime":1402311960,"updatetime":1402311960}}}

	@SerializedName("data")
	public OrderContent data;

	/**
	 * Read by its exact field name, because no SerializedName is given for it.
	 */
	public int errNo;

	public static class OrderContent
	{
		public Order order;
	}

	public static class Order
	{

		public String name;
		public String phone;
		public String address;
		public String content;
		public String msg;
	}

	/**
	 * Three int fields named blue, red and white; no reply class in this file refers to this type.
	 */
	public static class XiaoqOrder {
		public int blue;
		public int red;
		public int white;
	}
}
