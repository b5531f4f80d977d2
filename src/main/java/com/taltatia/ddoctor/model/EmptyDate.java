/*
 * A response shape that carries only an error number, an error string and a list of strings as
 * data.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Empty data model
 */
public class EmptyDate {
    @SerializedName("errNo")
    public int errNo;
    public String errstr;
    @SerializedName("data")
    public List<String> data;
}
