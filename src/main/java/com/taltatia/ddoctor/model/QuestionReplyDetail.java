/*
 * Gson model for a question with its replies: data holds the Question, a Reply list and an
 * is_answered flag. Each Reply carries a structured ReplyItem, whose ext field points to the
 * shared ExtInfo type. Unlike CircleReply, these classes keep snake_case field names, so keys
 * match without annotations.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class QuestionReplyDetail {
    public int errNo;
    @SerializedName("data")
    public QuestionData data;

    public static class QuestionData {
        public Question question;
        public List<Reply> replys;
        /**
         * Read separately from Question.is_answered; the two flags come from different JSON
         * levels.
         */
        public boolean is_answered;
    }

    public class Question {
        public int qid;
        public String name;
        public int sex;
        public int family;
        public String avatar;
        public String content;
        public List<String> pics;
        public int cid;
        public int uid;
        public long create_time;
        public long update_time;
        public int reply_num;
        public int status;
        public int rate;
        public boolean is_answered;
    }

    public static class Reply {
        public long uid;
        public String avatar;
        public String name;
        public String title;
        /**
         * An object here, not a string: it holds type, text and an optional ext.
         */
        public ReplyItem content;
        public long qid;
        public long rid;
        public long auid;
        public int status;
        public long create_time;


        public static class ReplyItem {
            public int type;
            public String content;
            public ExtInfo ext;
        }
    }

    public static class ExtInfo {
        public String location;
        public String tmp;
        public int rate;
        public int wid;
        public String info;
        public String name;
        public int type;
        public String pic;
    }

}
