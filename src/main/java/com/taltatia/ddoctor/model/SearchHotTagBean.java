/*
 * Response shape for hot search tags: errNo and data holding a list of HotTag entries, each with a
 * name, type, order value and timestamps.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class SearchHotTagBean {

    public int errNo;
    public TagsData data;

    public class TagsData {
        public List<HotTag> tags;
    }

    public class HotTag {
        public long tag_type;
        public String tag_name;
        public long update_time;
        public long create_time;
        public long tid;
        public long t_order;
    }
}
