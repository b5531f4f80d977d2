/*
 * Holds an error number and a list of Wiki entries, with Gson mapping the keys errNo, data and
 * wiki onto these fields.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchWikiListModel {

    @SerializedName("errNo")
    public int errNo;

    @SerializedName("data")
    public WikiData data;

    public static class WikiData {
        @SerializedName("wiki")
        public List<Wiki> wiki;
    }
}
