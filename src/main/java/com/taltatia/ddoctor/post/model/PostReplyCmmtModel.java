/*
 * Parses one JSON comment on a post reply into public fields, then builds the displayed text once
 * in the constructor, so getContent only hands back the prepared spannable. When the comment is
 * addressed to someone, the text is prefixed with "@name" and that prefix carries a ReplySpan
 * holding the target user id.
 */
package com.taltatia.ddoctor.post.model;

import android.text.Spanned;
import android.text.TextUtils;

import com.taltatia.ddoctor.base.widget.PDSpannableStringBuilder;
import com.taltatia.ddoctor.topic.widget.ReplySpan;

import org.json.JSONObject;

/**
 * 描述    用户帖子回复的回复
 */

public class PostReplyCmmtModel {
    public String cid;
    public String rid;
    public long post_uid;
    public long from_uid;
    public String from_name;
    public String from_avatar;
    public long to_uid;
    public String to_name;
    private String content;
    public long create_time;

    private PDSpannableStringBuilder contentPDSpannableStringBuilder;

    public PostReplyCmmtModel(JSONObject jsonObj) {
        // Keys are read with opt*, so a missing key gives "" or 0. Any Throwable is swallowed:
        // with a null jsonObj the first line throws, all fields keep their defaults and getContent
        // returns null.
        try{
            cid = jsonObj.optString("cid");
            rid = jsonObj.optString("rid");
            post_uid = jsonObj.optLong("post_uid");
            from_uid = jsonObj.optLong("from_uid");
            from_name = jsonObj.optString("from_name");
            from_avatar = jsonObj.optString("from_avatar");
            to_uid = jsonObj.optLong("to_uid");
            to_name = jsonObj.optString("to_name");
            content = jsonObj.optString("content");
            create_time = jsonObj.optLong("create_time");
            parseLinkContent();
        }catch (Throwable t){

        }
    }



    public PDSpannableStringBuilder getContent(){
        return contentPDSpannableStringBuilder;
    }


    private void parseLinkContent(){
        if(TextUtils.isEmpty(to_name)){
            contentPDSpannableStringBuilder = new PDSpannableStringBuilder( content);
        }else{
            contentPDSpannableStringBuilder = new PDSpannableStringBuilder( String.format("@%s %s", to_name, content));
            ReplySpan replySpan = new ReplySpan(to_uid);
            contentPDSpannableStringBuilder.setSpan(replySpan, 0, to_name.length()+1, Spanned.SPAN_POINT_MARK);
        }
    }

}
