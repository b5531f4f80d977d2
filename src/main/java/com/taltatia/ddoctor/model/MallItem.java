/*
 * A single mall item with price, score, amount, link, detail and status fields. Its two timestamps
 * are mapped from snake_case keys.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

public class MallItem {
    public long sid;
    public String name;
    public String pic;
    public int score;

    // 充到自己账户余额
    public int price;
    public int amount;
    public String link;
    public String detail;
    public int status;

    @SerializedName("create_time")
    public long createTime;
    @SerializedName("update_time")
    public long updateTime;
}
