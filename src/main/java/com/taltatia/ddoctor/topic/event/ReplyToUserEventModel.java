/*
 * Event naming the user to reply to, by id and name, plus a position; the constructor overwrites
 * both field defaults.
 */
package com.taltatia.ddoctor.topic.event;

public class ReplyToUserEventModel {

    public long toUid = 0;
    public String toUname = "";
    public int position;

    public ReplyToUserEventModel(long uid, String uname, int position) {
        this.toUid = uid;
        this.toUname = uname;
        this.position = position;
    }
}
