/*
 * Holds a serializable response with an error number and string, and a data object that groups a
 * list of banner entries with a list of topics.
 */
package com.taltatia.ddoctor.model;

import java.io.Serializable;
import java.util.List;

public class FindFragmentModel implements Serializable {

    public String errstr;
    public FindData data;
    public int errNo;

    /**
     * Not static, so each instance keeps a reference to its enclosing FindFragmentModel, which
     * Java serialization writes out along with it.
     */
    public class FindData implements Serializable {

        public List<findBanner> activity;
        public List<TopicData> topics;
    }

    public static final class findBanner implements Serializable {
        public String picurl;
        public String type;
        public String acname;
        public String acurl;
    }

    public static final class TopicData implements Serializable {
        public int status;
        public String name;
        public String pic;
        public long id;
        public int topic_index;
        public String picTopic;
    }
}
