/*
 * Serializable response shape for a topic page: errNo, errstr and data with a banner, a title,
 * related FindFragmentModel.TopicData entries and a list of DetailsData records.
 */
package com.taltatia.ddoctor.model;

import java.io.Serializable;
import java.util.List;

public class TopiclDetailListModel implements Serializable {

    public int errNo;
    public String errstr;
    public TopicDetail data;

    public class TopicDetail {
        public String banner;
        public String topictitle;

        public List<FindFragmentModel.TopicData> topics;
        public List<DetailsData> details;
    }

    /**
     * Each detail record has its own id, topic_id and status, plus url and weixin_url links.
     */
    public static final class DetailsData implements Serializable {

        public long id;
        public long create_time;
        public long update_time;
        public String title;
        public long uid;
        public String content;
        public long wid;
        public int topic_id;
        public int status;
        public int fwid;
        public int hasfavor;
        public String url;
        public String weixin_url;
    }
}
