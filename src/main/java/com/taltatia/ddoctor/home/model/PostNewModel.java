/*
 * Parses one post's JSON into public fields, filling absent keys with zero, empty strings or empty
 * lists, and builds a display title that may carry a badge icon. The raw JSON text is kept so
 * parceling writes only that string and unparceling re-runs the constructor on it with a null
 * context. readPics and buildTitle are shared with PostReplyModel.
 */
package com.taltatia.ddoctor.home.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.taltatia.ddoctor.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帖子 (帖子列表和帖子详情)
 * "pid", "uid", "title", "content", "pics": [...], "post_type": [0,1 普通, 2 精, 3 顶],
 * "create_time", "reply_num", "participate_num",
 * "reply": {置顶回复}, "reply_avatars": [{"uid", "avatar"}] 回复者头像
 */
public class PostNewModel implements Parcelable {
    public long pid;
    public long uid;
    public String title;
    public CharSequence titleSpa;
    public String content;
    public ArrayList<String> pics = new ArrayList<String>();
    public int post_type;
    public long create_time;
    public int reply_num;
    public int participate_num;
    public PostReplyModel postReplyModel;
    public ArrayList<ReplyAvatar> reply_avatars = new ArrayList<ReplyAvatar>();

    /**
     * Snapshot of the input taken at construction; later edits to the public fields are not
     * carried through a Parcel.
     */
    private final String json;

    public static class ReplyAvatar {
        public long uid;
        public String avatar;
    }

    public PostNewModel(Context context, JSONObject data) {
        // A null input is treated as an empty object, so every field takes its default instead of
        // throwing.
        if (data == null) {
            data = new JSONObject();
        }
        json = data.toString();
        pid = data.optLong("pid");
        uid = data.optLong("uid");
        title = data.optString("title");
        content = data.optString("content");
        pics = readPics(data);
        post_type = data.optInt("post_type");
        create_time = data.optLong("create_time");
        reply_num = data.optInt("reply_num");
        participate_num = data.optInt("participate_num");
        JSONObject reply = data.optJSONObject("reply");
        if (reply != null) {
            // The nested reply gets the same context, so its own title badge also depends on the
            // context being non-null.
            postReplyModel = new PostReplyModel(context, reply);
        }
        JSONArray avatars = data.optJSONArray("reply_avatars");
        if (avatars != null) {
            for (int i = 0; i < avatars.length(); i++) {
                JSONObject item = avatars.optJSONObject(i);
                // Array entries that are not objects are skipped rather than added as empty
                // avatars.
                if (item != null) {
                    ReplyAvatar avatar = new ReplyAvatar();
                    avatar.uid = item.optLong("uid");
                    avatar.avatar = item.optString("avatar");
                    reply_avatars.add(avatar);
                }
            }
        }
        titleSpa = buildTitle(context, title, post_type);
    }

    /**
     * Returns a fresh list, empty when "pics" is absent or not an array, with one string per
     * element in order.
     */
    static ArrayList<String> readPics(JSONObject data) {
        ArrayList<String> list = new ArrayList<String>();
        JSONArray array = data.optJSONArray("pics");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    // 精 (post_type 2) 和 顶 (post_type 3) 的帖子标题前加图标
    static CharSequence buildTitle(Context context, String title, int postType) {
        // Without a context no drawable can be loaded, so posts rebuilt from a Parcel get the
        // plain title even for types 2 and 3.
        if (context == null || (postType != 2 && postType != 3)) {
            return title;
        }
        // Three leading spaces: the span covers the first two with the icon and the third
        // separates it from the text, e.g. "Hi" becomes "   Hi" with the icon over indices 0 and
        // 1.
        SpannableString spanStr = new SpannableString("   " + title);
        ImageSpan span = new ImageSpan(context, postType == 2 ? R.drawable.icon_jing : R.drawable.icon_ding,
                ImageSpan.ALIGN_BASELINE);
        spanStr.setSpan(span, 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spanStr;
    }

    protected PostNewModel(Parcel in) {
        this(null, parse(in.readString()));
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // Malformed stored text yields an empty object, giving an all-default post instead of
            // a crash.
            return new JSONObject();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PostNewModel> CREATOR = new Creator<PostNewModel>() {
        @Override
        public PostNewModel createFromParcel(Parcel in) {
            return new PostNewModel(in);
        }

        @Override
        public PostNewModel[] newArray(int size) {
            return new PostNewModel[size];
        }
    };
}
