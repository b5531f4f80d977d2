/*
 * A paged order response. Its data carries hasMore, limit, offset and the OrderItem list; each
 * item holds a name, phone, address, the sid and oid ids and an int status.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

//我的订单
public class OrderList {


    public int errNo;

    public Order data;

    public  static class Order {
        public boolean hasMore;
        public int limit;
        public int offset;
        public List<OrderItem> list;
    }

    public static class OrderItem {
        public long uid;
        public String name;
        public long update_time;
        public String phone;
        public long sid;
        public long oid;
        public int status;
        public String address;
    }
}
