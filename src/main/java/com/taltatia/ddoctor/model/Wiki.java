/*
 * Serializable wiki summary with ids, a title and pingying; its fields match
 * SearchWikiSearchListModel.WikiSearch and are separate from SearchWikiDetailModel.Wiki.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Wiki implements Serializable {
    @SerializedName("wid")
    public int wid;
    @SerializedName("type")
    public int type;
    @SerializedName("sub_type")
    public int sub_type;
    @SerializedName("hid")
    public int hid;
    @SerializedName("title")
    public String title;
    @SerializedName("pingying")
    public String pingying;
}
