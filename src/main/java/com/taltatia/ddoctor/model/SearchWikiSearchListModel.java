/*
 * Response shape for a wiki search: errNo and data with a list of WikiSearch hits, each holding
 * the same ids, title and pingying as the Wiki class but no content.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchWikiSearchListModel {

    @SerializedName("errNo")
    public int errNo;

    @SerializedName("data")
    public WikiSearchData data;

    public static class WikiSearchData {
        @SerializedName("wiki")
        public List<WikiSearch> wiki;
    }

    /**
     * An inner (non-static) class, unlike WikiSearchData.
     */
    public class WikiSearch {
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
}
