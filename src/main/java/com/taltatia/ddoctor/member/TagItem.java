/*
 * Gson-mapped service tag entry; the annotations map the server keys itemsid, itemname,
 * updatetime, subtype and subtypename onto these fields, with subtypename stored as groupName.
 */
package com.taltatia.ddoctor.member;

import com.google.gson.annotations.SerializedName;

public class TagItem {
    public int id;
    @SerializedName(value = "itemsid")
    public String itemId;
    @SerializedName(value = "itemname")
    public String name;
    public int status;
    @SerializedName(value = "updatetime")
    public long updateTime;
    @SerializedName(value = "subtype")
    public int subType;
    @SerializedName(value = "subtypename")
    public String groupName;
}
