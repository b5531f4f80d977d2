/*
 * Holds one topic tag with a selection flag and passes it between Android components as a
 * Parcelable. The JSON constructor wraps the title in '#' marks and leaves selected false.
 * Equality depends on tid alone.
 */
package com.taltatia.ddoctor.topic.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class TopicTagModel implements Parcelable {

    public String tid;
    public String title;
    public boolean selected;

    public TopicTagModel(JSONObject data) {
        try {
            tid = data.optString("tid");
            title = String.format("#%s#", data.optString("title"));
        } catch (Throwable e) {

        }

    }

    /**
     * 重写这个方法，tid 一样即认为相同
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof TopicTagModel && ((TopicTagModel) o).tid.equals(tid)
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeToParcel and the Parcel constructor must keep the same order (tid, title, then
        // selected as one byte), or values are read into the wrong fields.
        dest.writeString(this.tid);
        dest.writeString(this.title);
        dest.writeByte(selected ? (byte) 1 : (byte) 0);
    }

    public TopicTagModel() {
    }

    protected TopicTagModel(Parcel in) {
        this.tid = in.readString();
        this.title = in.readString();
        this.selected = in.readByte() != 0;
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected Parcel constructor.
     */
    public static final Creator<TopicTagModel> CREATOR = new Creator<TopicTagModel>() {
        public TopicTagModel createFromParcel(Parcel source) {
            return new TopicTagModel(source);
        }

        public TopicTagModel[] newArray(int size) {
            return new TopicTagModel[size];
        }
    };
}
