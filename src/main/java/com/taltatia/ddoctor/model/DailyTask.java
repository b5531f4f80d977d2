/*
 * A single daily task entry. Each SerializedName repeats its field's own name, so the JSON keys
 * match the Java fields exactly.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

public class DailyTask {

    @SerializedName("status")
    public int status;
    @SerializedName("key")
    public String key;
    @SerializedName("score")
    public int score;
    @SerializedName("finish")
    public int finish;
    @SerializedName("name")
    public String name;
}
