/*
 * Holds one topic post parsed from JSON and prepares its display text. The JSON constructor copies
 * each field and collects picture strings and AgreeUserModel entries. It then calls
 * parseLinkContent, which builds the styled text that getContent returns. The count getters format
 * their numbers through Utils.getNumString. A model made with the no-argument constructor instead
 * gets its text built lazily by getContent, from content alone and without a topic prefix.
 */
package com.taltatia.ddoctor.topic.model;

import android.text.Spannable;
import android.text.TextUtils;

import com.taltatia.ddoctor.base.widget.PDSpannableStringBuilder;
import com.taltatia.ddoctor.home.model.HomeBannerModel;
import com.taltatia.ddoctor.topic.widget.TopicSpan;
import com.taltatia.ddoctor.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 页面条目显示数据
 */
public class TopicModel {
    /**
     * "sid": "sid-1437707534-1",
     * "uid": "uid-1437707534-1",
     * "content": "content-1437707534-1",
     * "pic": [
     * {
     * "640": "pic_640-1437707534-1",
     * "480": "pic_480-1437707534-1"
     * },
     * {
     * "640": "pic_640-1437707534-1",
     * "480": "pic_480-1437707534-1"
     * }],
     * "tid": "topic-1437721383-1", // 话题id
     * "agreeuser": [{
     * "aid": "aid-1437707631-1",
     * "sid": "sid-1437707534-1",
     * "tid": "topic-1437720156",
     * "uid": 1,
     * "avartar": "http://..." ,
     * “avatar": "http://..."
     * }],
     * "agree_num": 1,  赞人数
     * "comment_num": 2, 留言数
     * "share_num": 3, 分享数
     * "agree_num": 4, 赞人数
     * "participate_num": 5, 参与人数
     * "create_time": 6,
     * "hasfollow": false , 是否被关注
     * "hasagree": false, 是否点赞
     * "name": "...", 用户名
     * "avatar": "http://....", 用户头像
     * family: [0: 用户, 1: 妈妈, 2: 准妈妈]
     * "position":“广东.深圳”
     * topic_title: "XVero psd"
     */
    public String sid;
    public long uid;
    public String content;
    public ArrayList<String> pics = new ArrayList<String>();
    public String tid;
    public ArrayList<AgreeUserModel> agreeUserModels = new ArrayList<AgreeUserModel>();
    public int agree_num;
    public int comment_num;
    public int share_num;
    public int participate_num;
    public long create_time;
    public boolean hasfollow;
    public boolean hasagree;
    public String name;
    public String avatar;
    private String position;
    //    family	integer	[0: 用户, 1: 妈妈, 2: 准妈妈]
    public int family = -1;// 缺省为 -1
    //    topic_title	string	话题标题
    public String topic_title;

    public String getPosition() {
        // Falls back to a fixed placeholder string when position is null or empty, so callers
        // always get non-empty text.
        return TextUtils.isEmpty(position) ? "暂无地址" : position;
    }

    public String getAgreeNumString() {
        return Utils.getNumString(agree_num);
    }

    public String getCommentNumString() {
        return Utils.getNumString(comment_num);
    }

    public String getSharNumString() {
        return Utils.getNumString(share_num);
    }

    public String getParticipateNumString() {
        return Utils.getNumString(participate_num);
    }

    private PDSpannableStringBuilder contentPDSpannableStringBuilder;

    public PDSpannableStringBuilder getContent() {
        // Builds only once, and only when content is non-null; otherwise it returns null. After
        // the JSON constructor has run parseLinkContent, the builder already exists and is
        // returned as is.
        if (null == contentPDSpannableStringBuilder
                && null != content)
            contentPDSpannableStringBuilder = new PDSpannableStringBuilder(content);

        return contentPDSpannableStringBuilder;
    }

    public boolean isEmptyContent() {
        // True only when both the title and the content are null or empty; either one alone makes
        // the post non-empty.
        return TextUtils.isEmpty(topic_title) &&
                TextUtils.isEmpty(content);
    }

    /**
     * 有标题没有内容要显示话题，有标题有内容都显示
     * 没标题和内容的为空
     */
    private void parseLinkContent() {
        if (TextUtils.isEmpty(topic_title)) {
            contentPDSpannableStringBuilder =
                    new PDSpannableStringBuilder(content);
        } else {
            contentPDSpannableStringBuilder = new PDSpannableStringBuilder(
                    String.format("#%s# %s", topic_title, content));

            //标题是可点击的话题，要跳转的
            contentPDSpannableStringBuilder.setSpan(new TopicSpan(tid),
                    0, 2 + topic_title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

    }

    public TopicModel(JSONObject data) {
        // An exception anywhere in the try stops parsing at that step and is swallowed. Fields
        // after it keep their defaults, and parseLinkContent may not run.
        try {
            sid = data.optString("sid");
            uid = data.optLong("uid");
            content = data.optString("content");
            JSONArray picArray = data.optJSONArray("pic");
            if (picArray != null) {
                for (int i = 0, size = picArray.length();
                     i < size; ++i) {
                    // An element that getString rejects throws, and the outer catch then ends
                    // parsing and leaves all later fields unset.
                    pics.add(picArray.getString(i));
                }
            }

            JSONArray agreeuserArray = data.optJSONArray("agreeuser");

            if (agreeuserArray != null) {
                for (int i = 0, size = agreeuserArray.length();
                     i < size; ++i) {
                    // optJSONObject gives null for a non-object entry. AgreeUserModel swallows the
                    // resulting failure, so such an entry is still added, with uid 0 and null
                    // strings.
                    agreeUserModels.add(new AgreeUserModel(
                            agreeuserArray.optJSONObject(i)
                    ));
                }
            }
            tid = data.optString("tid");
            agree_num = data.optInt("agree_num");
            comment_num = data.optInt("comment_num");
            share_num = data.optInt("share_num");
            agree_num = data.optInt("agree_num");
            participate_num = data.optInt("participate_num");
            create_time = data.optLong("create_time");
            hasfollow = data.optBoolean("hasfollow");
            hasagree = data.optBoolean("hasagree");
            name = data.optString("name");
            avatar = data.optString("avatar");
            position = data.optString("position");
            family = data.optInt("family", -1);
            topic_title = data.optString("topic_title");
            // Must run after content, topic_title and tid are assigned, because it reads all
            // three.
            parseLinkContent();
        } catch (Throwable e) {

        }
    }

    /**
     * The JSON constructor never sets these three fields, so they stay null unless other code
     * assigns them.
     */
    public List<HomeBannerModel> homeBannerModelList;
    public List<TopicTopModel> topicTopModelList;

    public String topicTitle;

    public TopicModel() {

    }
}
