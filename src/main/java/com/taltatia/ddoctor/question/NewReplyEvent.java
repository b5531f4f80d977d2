package com.taltatia.ddoctor.question;

/**
 * Posted on the event bus when a reply arrives for a question (replyId -1: all replies read).
 */
public class NewReplyEvent {
    private final int replyId;
    private final long questionId;

    public NewReplyEvent(int replyId, long questionId) {
        this.replyId = replyId;
        this.questionId = questionId;
    }

    public int getReplyId() {
        return replyId;
    }

    public long getQuestionId() {
        return questionId;
    }
}
