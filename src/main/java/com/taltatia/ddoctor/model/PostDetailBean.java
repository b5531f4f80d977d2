/*
 * A post detail response whose data holds the DataPost, the author's DataUser, a follow flag,
 * hasMore and the DataReply list. DataPost stores reply_num as a string but see_num and follow_num
 * as ints, unlike Post. PostReplyInfoBean reuses DataUser.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

//详情
public class PostDetailBean {

    public String errstr;

    public PostDetailData data;

    public static final class PostDetailData {
        public DataPost post;
        public boolean hasMore;
        public int hasfollow;
        public DataUser user;
        public List<DataReply> replys;
    }

    public static final class DataPost {
        public int agree_num;
        public String content;
        public long update_time;
        public long uid;
        public int anonymity;
        public long pid;
        public String reply_num;
        public long create_time;
        public int post_type;
        public String avatar;
        public List<String> pics;
        public String title;
        public String name;
        public int see_num;
        public int follow_num;
    }

    public static final class DataUser {
        public int family;
        public String name;
        public String avatar;
        public String position;
    }
}
