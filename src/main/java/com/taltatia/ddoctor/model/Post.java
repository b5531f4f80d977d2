/*
 * A Serializable post summary. reply_num, see_num and follow_num are strings while agree_num is an
 * int, and datatype carries the kind noted on its field.
 */
package com.taltatia.ddoctor.model;

import java.io.Serializable;

/**
 * Post model
 *
 */
public class Post implements Serializable {
    public String title;
    public String content;
    public long pid;
    public long id;
    public String avatar;

    public long create_time;
    public String reply_num;
    public String see_num;

    public String follow_num;
    public long uid;
    public int agree_num;

    public int anonymity;
    public int post_type;
    public int datatype;//判断接口数据类型   0：全部，1：评论，2：点赞
}
