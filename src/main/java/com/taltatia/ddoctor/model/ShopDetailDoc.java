/*
 * Response shape with errNo and data wrapping a single MallItem.
 */
package com.taltatia.ddoctor.model;

public class ShopDetailDoc {

    public int errNo;
    public ShopDetailData data;

    public static class ShopDetailData {
        public MallItem item;
    }

}
