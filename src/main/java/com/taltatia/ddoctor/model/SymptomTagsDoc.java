/*
 * Response shape with errNo and data whose list, stored under the key wiki, holds Tag entries with
 * a single tag string.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SymptomTagsDoc {

    public int errNo;

    @SerializedName("data")
    public Tags data;

    public static class Tags {
        public List<Tag> wiki;
    }

    public static class Tag implements Serializable {
        public String tag;
    }
}
