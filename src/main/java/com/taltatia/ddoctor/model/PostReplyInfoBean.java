/*
 * A reply detail response holding the DataReply, its author as PostDetailBean.DataUser, and the
 * int flags ifagree, iffavorite and ifnouse.
 */
package com.taltatia.ddoctor.model;

import java.io.Serializable;

//回复详情
public class PostReplyInfoBean implements Serializable {

    public int errNo;
    public PostReplyData data;

    public static class PostReplyData {
        public int ifnouse;
        public int iffavorite;
        public DataReply reply;
        public PostDetailBean.DataUser user;
        public int ifagree;
    }

}
