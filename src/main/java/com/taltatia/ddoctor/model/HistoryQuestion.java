/*
 * A paged history response, with offset, limit and hasMore at the top level and the questions
 * wrapped in data.
 */
package com.taltatia.ddoctor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * History question model
 */
public class HistoryQuestion {
    public int errNo;
    public int offset;
    public int limit;
    public boolean hasMore;
    public QuestionItem data;

    public static class QuestionItem {
        public List<Question> questions;
    }

    public static class Question {
        /**
         * uid and qid are longs here, while NewQuestion and AnswerQuestion store their ids as
         * ints.
         */
        public long uid;
        public long qid;
        public int cid;
        public String family;
        public String name;
        public String avatar;
        public int sex;
        public long create_time;
        public long update_time;
        /**
         * pics is set to an empty list whenever a Question is constructed.
         */
        public List<String> pics = new ArrayList<String>();
        public String content;
        public int rate;
        public int status;
        public int reply_num;
    }
}
