/*
 * Event holding a user id and that user's follow flag, both public and settable after
 * construction.
 */
package com.taltatia.ddoctor.topic.event;

public class FollowUserEvent {

    public long uid;
    public boolean hasfollow;

    public FollowUserEvent() {
    }

    public FollowUserEvent(long uid, boolean hasfollow) {
        this.uid = uid;
        this.hasfollow = hasfollow;
    }
}
