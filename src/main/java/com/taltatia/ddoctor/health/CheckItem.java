/*
 * Holds one check item parsed from JSON, with Gson's SerializedName mapping keys such as itemid,
 * item_sub and detail_info onto these fields.
 */
package com.taltatia.ddoctor.health;

import com.google.gson.annotations.SerializedName;

public class CheckItem {
    @SerializedName("itemid")
    public int id;
    @SerializedName("item_main")
    public String groupName;
    @SerializedName("item_sub")
    public String name;
    public int status;
    public float price;
    @SerializedName("detail_info")
    public String url;
    @SerializedName("actid")
    public int actId;
}
