package com.taltatia.ddoctor.home.model;

import org.json.JSONObject;

/**
 * 首页轮播图条目
 * type: "web" 打开 acurl 网页; "local" acurl 指向应用内页面 (walk, post_<pid>, ifaw, find, topic_<tid>)
 */
public class HomeBannerModel {
    public String type;
    public String picurl;
    public String acname;
    public String acurl;

    public HomeBannerModel(JSONObject data) {
        type = data.optString("type");
        picurl = data.optString("picurl");
        acname = data.optString("acname");
        acurl = data.optString("acurl");
    }
}
