package com.taltatia.ddoctor.question;

/**
 * Response of the reply/v2/getreply request.
 */
public class ReplyDoc {
    public ReplyData data;

    public static final class ReplyData {
        public Reply reply;
    }
}
