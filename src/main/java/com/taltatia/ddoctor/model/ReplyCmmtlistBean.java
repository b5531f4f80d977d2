/*
 * Response shape for a page of comments: errNo, then data holding a hasMore flag and a list of
 * comment items.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class ReplyCmmtlistBean {

    public int errNo;
    public ReplyCmmtListData data;


    public static final class ReplyCmmtListData {
        public boolean hasMore;
        public List<ReplyCmmtItem> comments;
    }

    /**
     * One comment entry with sender and receiver ids and names, its text and its creation and
     * update times.
     */
    public static final class ReplyCmmtItem {
        public long cid;
        public long rid;
        public long post_uid;
        public long from_uid;
        public long to_uid;
        public String content;
        public long create_time;
        public long update_time;
        public String from_name;
        public String to_name;
        public String from_avatar;
    }
}
