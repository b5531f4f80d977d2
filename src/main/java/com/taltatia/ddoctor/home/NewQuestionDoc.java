/*
 * Plain holder for an error number plus one page of questions, with its offset, limit and whether
 * more pages follow.
 */
package com.taltatia.ddoctor.home;

import com.taltatia.ddoctor.model.Question;

import java.util.List;

public class NewQuestionDoc {
    
    public int errNo;
    public NewQuestionData data;
    
    public static final class NewQuestionData {
        public List<Question> questions;
        public int offset;
        public int limit;
        public boolean hasMore;
    }
}
