/*
 * A tab item model that carries a numeric id, a string tag and an index, and can be built from
 * JSON or written to and restored from an Android Parcel. The parcel constructor must read index,
 * tag and id in the same order that writeToParcel writes them.
 */
package com.taltatia.ddoctor.base.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class BaseTabItemModel implements Parcelable {

    public int id;

    public String tag = "";
    /**
     * 这个参数只是在客户端使用
     */
    public int index;

    public BaseTabItemModel() {

    }

    protected BaseTabItemModel(Parcel in) {
        index = in.readInt();
        tag = in.readString();
        id = in.readInt();
    }

    /**
     * optString yields an empty tag when "tag" is absent, but getInt throws if "id" is missing or
     * not an int; the catch swallows that, so id stays 0. The index is never set from JSON.
     */
    public BaseTabItemModel(JSONObject jsonObject) {
        try {
            tag = jsonObject.optString("tag");

            id = jsonObject.getInt("id");
        } catch (Throwable e) {
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(tag);
        dest.writeInt(id);
    }

    public static final Creator<BaseTabItemModel> CREATOR = new Creator<BaseTabItemModel>() {
        @Override
        public BaseTabItemModel createFromParcel(Parcel in) {
            return new BaseTabItemModel(in);
        }

        @Override
        public BaseTabItemModel[] newArray(int size) {
            return new BaseTabItemModel[size];
        }
    };

}
