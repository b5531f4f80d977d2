/*
 * Mirrors a JSON reply shaped as data.orderlist, so Gson can parse it into a list of ExamineOrder
 * objects.
 */
package com.taltatia.ddoctor.health;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExamineOrderDoc {

    public ExamineOrderData data;

    public static class ExamineOrderData {
        @SerializedName("orderlist")
        public List<ExamineOrder> orderList;
    }
}
