/*
 * Response shape listing users: errNo plus data with a list of users, each carrying profile
 * fields, x and y coordinates, activity counters and a nested list of dogs.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SearchNearDogfriendListDoc implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable after compatible
     * class changes.
     */
    private static final long serialVersionUID = 1L;

    @SerializedName("errNo")
    public int errNo;

    @SerializedName("data")
    public DogFriendList data;

    public static class DogFriendList {
        public List<DogFriendItem> users;
    }

    public static class DogFriendItem {
        public int uid;
        public String name;
        public String avatar;
        public String passwd;
        public double x;
        public double y;
        public int score;
        public long phone;
        public int circle_post_num;
        public int circle_collection_num;
        public int circle_reply_num;
        public int role;
        public boolean is_admin;
        public String vtime;
        public int vcode;
        public long login_time;
        public long create_time;
        public long update_time;
        public List<DogItem> dogs;
    }

    /**
     * One dog entry with its own did, profile fields, x and y coordinates, and a uid field of the
     * same int type as DogFriendItem.uid.
     */
    public static class DogItem {
        public int did;
        public String name;
        public int sex;
        public long birthday;
        public String avatar;
        public double x;
        public double y;
        public int family;
        public int uid;
        public long create_time;
        public long update_time;
    }
}
