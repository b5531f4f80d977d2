/*
 * Search response shape whose data carries a hasmore flag plus separate Post and Question result
 * lists.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class SearchAllBean {

    public int errNo;
    public String errstr;
    public SearchAll data;

    public static final class SearchAll {
        public boolean hasmore;
        public List<Post> postlist;
        public List<Question> questionlist;


    }
}
