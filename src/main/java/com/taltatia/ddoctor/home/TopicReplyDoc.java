/*
 * Mirrors the reply response wrapper, whose data object holds the replys list.
 */
package com.taltatia.ddoctor.home;

import java.util.List;

public class TopicReplyDoc {

    public TopicReplyData data;

    public static final class TopicReplyData {
        public List<TopicReply> replys;
    }
}
