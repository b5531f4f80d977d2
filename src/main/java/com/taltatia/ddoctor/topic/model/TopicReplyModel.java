/*
 * Holds one reply parsed from JSON and builds its display text once, in the constructor. When the
 * reply names a target user, the text gets an "@name " prefix whose span carries to_uid.
 * getContent only returns that prebuilt text and never rebuilds it.
 */
package com.taltatia.ddoctor.topic.model;

import android.text.Spannable;
import android.text.TextUtils;

import com.taltatia.ddoctor.base.widget.PDSpannableStringBuilder;
import com.taltatia.ddoctor.topic.widget.ReplySpan;

import org.json.JSONObject;

public class TopicReplyModel {

    /**
     * "cid": "cid-1437721383-4",
     * "sid": "sid-1437707534-1",
     * "from_uid": 22,
     * "from_name": "zhangsna",
     * "from_avatar": "http:...",
     * "to_uid": 33,
     * "to_name": "lisi",
     * "content": "-----内容",
     * "create_time": 145632566
     */
    public String cid;
    public String sid;
    public long from_uid;
    public String from_name;
    public String from_avatar;
    public long to_uid;
    public String to_name;
    private String content;
    public long create_time;

    private PDSpannableStringBuilder contentPDSpannableStringBuilder;

    public PDSpannableStringBuilder getContent() {
        // Returns null if parsing failed before parseLinkContent ran, since nothing here builds
        // the text lazily.
        return contentPDSpannableStringBuilder;
    }

    /**
     * 检查是否有回复，决定是否显示链接
     */
    private void parseLinkContent() {
        if (TextUtils.isEmpty(to_name)) {
            contentPDSpannableStringBuilder =
                    new PDSpannableStringBuilder(content);
        } else {
            contentPDSpannableStringBuilder = new PDSpannableStringBuilder(
                    String.format("@%s %s", to_name, content));

            contentPDSpannableStringBuilder.setSpan(new ReplySpan(to_uid),
                    0, 1 + to_name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public TopicReplyModel(JSONObject data) {
        try {
            cid = data.optString("cid");
            sid = data.optString("sid");
            from_uid = data.optLong("from_uid");
            from_name = data.optString("from_name");
            from_avatar = data.optString("from_avatar");
            to_uid = data.optLong("to_uid");
            to_name = data.optString("to_name");
            content = data.optString("content");
            create_time = data.optLong("create_time");
            // Runs last because it reads to_name, to_uid and content.
            parseLinkContent();
        } catch (Throwable e) {

        }
    }
}
