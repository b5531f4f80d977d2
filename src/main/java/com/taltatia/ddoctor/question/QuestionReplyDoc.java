/*
 * Response envelope with an error number, error text and chat data: the question, its replies, an
 * answered flag, a collection flag and expert info.
 */
package com.taltatia.ddoctor.question;

import com.taltatia.ddoctor.model.ExpertInfo;
import com.taltatia.ddoctor.model.Question;

import java.util.List;

public class QuestionReplyDoc {
    public int errNo;
    public String errstr;
    public ChatData data;

    public static final class ChatData {
        public Question question;
        public List<Reply> replys;
        public boolean is_answered;
        public int hascollection;
		public ExpertInfo expert;
    }

}
