/*
 * Parses one post reply's JSON into public fields, defaulting absent keys and treating null input
 * as an empty object. It reuses PostNewModel's picture reader and title builder, so the badge icon
 * on post_title appears only when a context is supplied.
 */
package com.taltatia.ddoctor.home.model;

import android.content.Context;

import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 帖子的回复
 * "rid", "pid", "uid", "name", "avatar", "content", "pics": [...],
 * "agree_num", "comment_num", "ifagree": [0 未赞, 1 已赞], "post_title", "post_type", "create_time"
 */
public class PostReplyModel {
    public long rid;
    public long pid;
    public long uid;
    public String name;
    public String avatar;
    public String content;
    public ArrayList<String> pics = new ArrayList<String>();
    public int agree_num;
    public int comment_num;
    public int ifagree;
    public String post_title;
    public int post_type;
    public CharSequence titleSpa;
    public long create_time;

    public PostReplyModel(JSONObject data) {
        // No context, so titleSpa is always the plain post_title.
        this(null, data);
    }

    public PostReplyModel(Context context, JSONObject data) {
        if (data == null) {
            data = new JSONObject();
        }
        rid = data.optLong("rid");
        pid = data.optLong("pid");
        uid = data.optLong("uid");
        name = data.optString("name");
        avatar = data.optString("avatar");
        content = data.optString("content");
        pics = PostNewModel.readPics(data);
        agree_num = data.optInt("agree_num");
        comment_num = data.optInt("comment_num");
        ifagree = data.optInt("ifagree");
        post_title = data.optString("post_title");
        post_type = data.optInt("post_type");
        create_time = data.optLong("create_time");
        // Must run after post_title and post_type are read, since the title is built from both.
        titleSpa = PostNewModel.buildTitle(context, post_title, post_type);
    }

    public String getCommentNumString() {
        return Utils.getNumString(comment_num);
    }
}
