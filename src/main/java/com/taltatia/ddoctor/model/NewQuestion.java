/*
 * A paged new-question response. Here offset, limit and hasMore live inside data, and both
 * questions and pics start as empty lists.
 */
package com.taltatia.ddoctor.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class NewQuestion {

    public int errNo;
    public QuestionItem data;

    public static class QuestionItem {
        public int offset;
        public int limit;
        public boolean hasMore;
        public List<Question> questions = new ArrayList<Question>();
    }

    /**
     * Question acts as its own Comparator ordered by qid, and equality is also decided by qid
     * alone.
     */
    public static class Question implements Comparator<Question>{
        public int uid;
        public int qid;
        public int cid;
        public String family;
        public String name;
        public String avatar;
        public String sex;
        public long create_time;
        public long update_time;
        public ArrayList<String> pics = new ArrayList<String>();
        public String content;
        public int rate;
        public int status;
        public int reply_num;

        /**
         * 按 qid 对结果集排序
         */
        @Override
        public int compare(Question lhs, Question rhs) {
            // Sorts by ascending qid. With lhs.qid 5 and rhs.qid 9 it returns -4, which places lhs
            // first.
            return lhs.qid - rhs.qid;
        }

        @Override
        public boolean equals(Object o) {
            // Two questions are equal whenever their qid matches, whatever their content or times.
            // Null and any non-Question are unequal.
            if (o == null || !(o instanceof Question)) {
                return false;
            }

            Question tmp = (Question) o;
            if (tmp.qid == qid) {
                return true;
            }
            return false;
        }
    }
}
