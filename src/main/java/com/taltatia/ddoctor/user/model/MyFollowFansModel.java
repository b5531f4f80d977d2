/*
 * Wraps a FollowFansModel page in data, with errNo and errstr status fields.
 */
package com.taltatia.ddoctor.user.model;

public class MyFollowFansModel {
    public int errNo;
    public String errstr;
    public FollowFansModel data;
}
