/*
 * A Serializable reply record holding the author, timestamps, content, pictures, four counters,
 * post_type and post_title. Being Serializable, it can be passed as an Intent extra.
 */
package com.taltatia.ddoctor.model;

import java.io.Serializable;
import java.util.List;

/**
 * Reply model
 */
public class DataReply implements Serializable {
    public long uid;
    public long pid;
    public long rid;
    public String avatar;
    public String name;
    public long create_time;
    public long update_time;
    public String content;
    public int anonymity;
    public List<String> pics;
    public int agree_num;
    public int favorite_num;
    public int no_use_num;
    public int comment_num;

    public int post_type;
    public String post_title;

}
