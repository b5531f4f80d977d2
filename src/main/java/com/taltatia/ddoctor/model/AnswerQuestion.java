/*
 * A response holder with an error number, a hasMore flag and a data wrapper whose list carries the
 * questions. Each Question holds the asker, content, pictures, rating, status and reply count,
 * with ids stored as ints.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class AnswerQuestion {
    public int errNo;
    public boolean hasMore;
    public QuestionItem data;

    public static class QuestionItem {
        public List<Question> questions;
    }

    public static class Question {
        public int uid;
        public int qid;
        public int cid;
        public String family;
        public String name;
        public String avatar;
        public int sex;
        public long create_time;
        public long update_time;
        public List<String> pics;
        public String content;
        public int rate;
        public int status;
        public int reply_num;


    }


}
