/*
 * A paged expert list response, whose data holds a hasMore flag and the list of ExpertInfo.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

//专家列表
public class ExpertListBean {

    public int errNo;

    public ExpertlistData data;
    public String errstr;

    public static final class ExpertlistData {
        public boolean hasMore;

        public List<ExpertInfo> expertlist;
    }
}
