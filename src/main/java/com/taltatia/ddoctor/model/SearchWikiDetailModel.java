/*
 * Response shape for one wiki entry: errNo and data with ids, title, pingying and content as a
 * list of titled Detail sections.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SearchWikiDetailModel {

    @SerializedName("errNo")
    public int errNo;

    @SerializedName("data")
    public Wiki data;

    public static class Wiki {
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
        @SerializedName("content")
        public List<Detail> content;
    }

    /**
     * Detail is an inner class, not static, so in Java each instance carries a reference to an
     * enclosing SearchWikiDetailModel.
     */
    public class Detail implements Serializable {
        private static final long serialVersionUID = 1L;
        public String title;
        public String content;
    }

}
