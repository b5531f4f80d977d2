/*
 * Splits a reply-detail response into the reply itself, parsed by PostReplyModel, and an optional
 * author block copied into UserModel.
 */
package com.taltatia.ddoctor.post.model;

import android.content.Context;

import com.taltatia.ddoctor.home.model.PostReplyModel;

import org.json.JSONObject;

public class PostReplyDetailTopModel {
    public PostReplyModel postReplyModel;
    public PostReplyDetailTopModel.UserModel usetModel;

    /**
     * Delegates with a null Context; PostReplyModel receives it unchanged.
     */
    public PostReplyDetailTopModel(JSONObject jsonObject) {
        this(null, jsonObject);
    }

    public PostReplyDetailTopModel(Context mContext, JSONObject jsonObject) {
        // optJSONObject returns null when "reply" is absent, and the value is passed on without a
        // check, unlike "user" below.
        JSONObject postJs = jsonObject.optJSONObject("reply");
        postReplyModel = new PostReplyModel(mContext, postJs);

        JSONObject userJs = jsonObject.optJSONObject("user");
        // usetModel stays null without a "user" object, so readers must check it. When "family" is
        // missing, optInt sets 0 and replaces the -1 default.
        if (userJs != null) {
            usetModel = new PostReplyDetailTopModel.UserModel();
            usetModel.name = userJs.optString("name");
            usetModel.avatar = userJs.optString("avatar");
            usetModel.position = userJs.optString("position");
            usetModel.family = userJs.optInt("family");
        }
    }

    /**
     * Being an inner, non-static class, each instance belongs to an enclosing
     * PostReplyDetailTopModel. Its fields keep these defaults until the constructor overwrites
     * them.
     */
    public class UserModel {
        public String name = "";
        public String avatar = "";
        public String position = "";
        public int family = -1;

    }
}
