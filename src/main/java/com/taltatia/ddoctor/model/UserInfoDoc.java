/*
 * Response shape with errNo and data wrapping one UserInfo under the JSON key user.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

public class UserInfoDoc {

    public int errNo;

    @SerializedName("data")
    public UserInfoData data;

    public static class UserInfoData {
        @SerializedName("user")
        public UserInfo user;
    }
}
