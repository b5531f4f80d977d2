/*
 * Response shape with errNo, errstr and data holding a hasMore flag and a list of DataReply
 * entries.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class ReplyListBean {

    public int errNo;
    public String errstr;
    public ReplyListData data;


    public static final class ReplyListData {
        public boolean hasMore;
        public List<DataReply> replys;


    }
}
