/*
 * Wraps a JSON response whose data object carries the check item list under the itemlist key.
 */
package com.taltatia.ddoctor.health;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckItemDoc {
    public CheckItemData data;

    public static class CheckItemData {
        @SerializedName("itemlist")
        public List<CheckItem> itemList;
    }
}
