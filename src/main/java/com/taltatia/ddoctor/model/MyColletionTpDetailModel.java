/*
 * A Serializable page of topic detail items with a hasMore flag. ColletionTopicDetail is a
 * non-static inner class, so creating it directly needs an enclosing instance.
 */
package com.taltatia.ddoctor.model;

import java.io.Serializable;
import java.util.List;

/**
 * 话题详情
 *
 */
public class MyColletionTpDetailModel implements Serializable {

    public String errstr;
    public int errNo;

    public ColletionTopicDetail data;

    public class ColletionTopicDetail {
        public boolean hasMore;
        public List<TopiclDetailListModel.DetailsData> list;
    }
}
