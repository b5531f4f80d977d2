/*
 * Holds a post and its author's profile, built from a JSON object with "post" and "user" keys and
 * passed between Android components as a Parcelable. The post part is handed to PostNewModel,
 * while the author fields are copied by hand behind a presence flag.
 */
package com.taltatia.ddoctor.post.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.taltatia.ddoctor.home.model.PostNewModel;

import org.json.JSONObject;

public class PostDetailModel implements Parcelable {
    public PostNewModel postNewModel;
    public UserModel usetModel;

    public PostDetailModel(JSONObject jsonObject) {
        this(null, jsonObject);
    }

    /**
     * usetModel is created only when a "user" object exists, so it stays null otherwise. Missing
     * keys give "" from optString and 0 from optInt, so family becomes 0, not -1.
     */
    public PostDetailModel(Context mContext, JSONObject jsonObject) {
        JSONObject postJs = jsonObject.optJSONObject("post");
        postNewModel = new PostNewModel(mContext, postJs);

        JSONObject userJs = jsonObject.optJSONObject("user");
        if (userJs != null) {
            usetModel = new UserModel();
            usetModel.name = userJs.optString("name");
            usetModel.avatar = userJs.optString("avatar");
            usetModel.position = userJs.optString("position");
            usetModel.family = userJs.optInt("family");
        }
    }

    public class UserModel {
        public String name = "";
        public String avatar = "";
        public String position = "";
        public int family = -1;

    }


    /**
     * Reads in the same order writeToParcel writes: post, presence flag, name, avatar, position,
     * family. Changing one side alone misaligns the parcel.
     */
    protected PostDetailModel(Parcel in) {
        postNewModel = in.readParcelable(PostNewModel.class.getClassLoader());
        if (in.readInt() == 1) {
            usetModel = new UserModel();
            usetModel.name = in.readString();
            usetModel.avatar = in.readString();
            usetModel.position = in.readString();
            usetModel.family = in.readInt();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(postNewModel, flags);
        // The 1/0 flag lets the reader restore a null usetModel as null instead of reading fields
        // that were never written.
        dest.writeInt(usetModel != null ? 1 : 0);
        if (usetModel != null) {
            dest.writeString(usetModel.name);
            dest.writeString(usetModel.avatar);
            dest.writeString(usetModel.position);
            dest.writeInt(usetModel.family);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PostDetailModel> CREATOR = new Creator<PostDetailModel>() {
        @Override
        public PostDetailModel createFromParcel(Parcel in) {
            return new PostDetailModel(in);
        }

        @Override
        public PostDetailModel[] newArray(int size) {
            return new PostDetailModel[size];
        }
    };

}
