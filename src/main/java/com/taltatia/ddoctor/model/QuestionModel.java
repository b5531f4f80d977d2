/*
 * Question record that can pass between Android components as a Parcelable or be built from a
 * JSONObject. writeToParcel flattens each field in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order, so both lists must change together.
 * The JSONObject constructor fills the same fields by key.
 */
package com.taltatia.ddoctor.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuestionModel implements Parcelable{
    public long qid;
    public long uid;
    public long collecid;
    public String name;
    public String avatar;
    public String content;
    public List<String> pics;
    public int family;
    public int sex;
    public int reply_num;
    public int rate;
    public int cid;
    public int status;
    public int worm_kill;
    public int immune;
    public long create_time;
    public long update_time;
    public String position;
    public long age;
    public boolean is_answered;
    public int isread;
    public int role;
    public String redContent;
    public long tid;
    public int anonymity;
    public long auid;
    public long fromUid;
    public String aName;
    public String aAvatar;
    public String dog_name;
    public String dog_avatar;

    /**
     * Reads in exactly the order writeToParcel writes: three longs (qid, uid, collecid), three
     * strings, the pics list, eight ints and so on. Adding, removing or moving a field on one side
     * only shifts every later read, so tid, for example, would be taken from another field's
     * bytes.
     */
    protected QuestionModel(Parcel in) {
        qid = in.readLong();
        uid = in.readLong();
        collecid = in.readLong();
        name = in.readString();
        avatar = in.readString();
        content = in.readString();
        // createStringArrayList returns null when writeStringList was given a null list, so a null
        // pics survives the round trip.
        pics = in.createStringArrayList();
        family = in.readInt();
        sex = in.readInt();
        reply_num = in.readInt();
        rate = in.readInt();
        cid = in.readInt();
        status = in.readInt();
        worm_kill = in.readInt();
        immune = in.readInt();
        create_time = in.readLong();
        update_time = in.readLong();
        position = in.readString();
        age = in.readLong();
        // The boolean travels as one byte: 1 is written for true, 0 for false, and any nonzero
        // byte reads back as true.
        is_answered = in.readByte() != 0;
        isread = in.readInt();
        role = in.readInt();
        redContent = in.readString();
        tid = in.readLong();
        anonymity = in.readInt();
        auid = in.readLong();
        fromUid = in.readLong();
        aName = in.readString();
        aAvatar = in.readString();
        dog_name = in.readString();
        dog_avatar = in.readString();
    }

    /**
     * Required by Parcelable: createFromParcel rebuilds an instance and newArray allocates a typed
     * array of the given size.
     */
    public static final Creator<QuestionModel> CREATOR = new Creator<QuestionModel>() {
        @Override
        public QuestionModel createFromParcel(Parcel in) {
            return new QuestionModel(in);
        }

        @Override
        public QuestionModel[] newArray(int size) {
            return new QuestionModel[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is not consulted; the field order must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(qid);
        dest.writeLong(uid);
        dest.writeLong(collecid);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(content);
        dest.writeStringList(pics);
        dest.writeInt(family);
        dest.writeInt(sex);
        dest.writeInt(reply_num);
        dest.writeInt(rate);
        dest.writeInt(cid);
        dest.writeInt(status);
        dest.writeInt(worm_kill);
        dest.writeInt(immune);
        dest.writeLong(create_time);
        dest.writeLong(update_time);
        dest.writeString(position);
        dest.writeLong(age);
        dest.writeByte((byte) (is_answered ? 1 : 0));
        dest.writeInt(isread);
        dest.writeInt(role);
        dest.writeString(redContent);
        dest.writeLong(tid);
        dest.writeInt(anonymity);
        dest.writeLong(auid);
        dest.writeLong(fromUid);
        dest.writeString(aName);
        dest.writeString(aAvatar);
        dest.writeString(dog_name);
        dest.writeString(dog_avatar);
    }

    /**
     * Leaves every field at its Java default (0, false or null).
     */
    public QuestionModel() {

    }

    /**
     * Absent keys fall back to the opt* defaults: 0 for numbers, false for is_answered and an
     * empty string for strings. Any exception is swallowed, so fields set before the failure keep
     * their values and later ones stay at Java defaults; a throw while reading pics leaves family
     * through dog_avatar at 0, false or null.
     */
    public QuestionModel(JSONObject jsonObject) {
        try {
            qid = jsonObject.optLong("qid");
            uid = jsonObject.optLong("uid");
            collecid = jsonObject.optLong("collecid");
            name = jsonObject.optString("name");
            avatar = jsonObject.optString("avatar");
            content = jsonObject.optString("content");
            JSONArray picsJSONArray = jsonObject.optJSONArray("pics");
            // pics stays null, not an empty list, both when the key is absent and when the array
            // has no elements.
            if (null != picsJSONArray && picsJSONArray.length() > 0) {
                pics = new ArrayList<>();
                for (int i = 0; i < picsJSONArray.length(); i++) {
                    String picUrl = picsJSONArray.getString(i);
                    pics.add(picUrl);
                }
            }
            family = jsonObject.optInt("family");
            sex = jsonObject.optInt("sex");
            reply_num = jsonObject.optInt("reply_num");
            rate = jsonObject.optInt("rate");
            cid = jsonObject.optInt("cid");
            status = jsonObject.optInt("status");
            worm_kill = jsonObject.optInt("worm_kill");
            immune = jsonObject.optInt("immune");
            create_time = jsonObject.optLong("create_time");
            update_time = jsonObject.optLong("update_time");
            position = jsonObject.optString("position");
            age = jsonObject.optLong("age");
            is_answered = jsonObject.optBoolean("is_answered");
            isread = jsonObject.optInt("isread");
            role = jsonObject.optInt("role");
            redContent = jsonObject.optString("redContent");
            tid = jsonObject.optLong("tid");
            anonymity = jsonObject.optInt("anonymity");
            auid = jsonObject.optLong("auid");
            fromUid = jsonObject.optLong("fromUid");
            aName = jsonObject.optString("aName");
            aAvatar = jsonObject.optString("aAvatar");
            dog_name = jsonObject.optString("dog_name");
            dog_avatar = jsonObject.optString("dog_avatar");

        } catch (Exception e) {

        }
    }
}
