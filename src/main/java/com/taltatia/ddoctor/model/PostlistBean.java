/*
 * A post list response whose data holds hasMore, the Post list and an activity list of roll
 * entries. Each roll holds the strings picurl, acname and acurl.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

//帖子列表
public class PostlistBean {


    public int errNo;

    public PostlistData data;
    public String errstr;


    public final static class PostlistData {
        public boolean hasMore;
        public List<Post> posts;
        public List<roll> activity;
    }

    public final static class roll {
        public String picurl;
        public String acname;
        public String acurl;
    }
}
