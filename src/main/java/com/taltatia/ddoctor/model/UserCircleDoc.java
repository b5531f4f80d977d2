/*
 * User circle payload: uid, name, a Circle list under key circle, and an is_admin value kept as
 * int.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserCircleDoc {
    public int errNo;

    public UserCircleData data;

    public static class UserCircleData {
        public long uid;

        public List<Circle> circle;

        public String name;

        @SerializedName("is_admin")
        public int isAdmin;

    }
}
