/*
 * One reply in a question thread, holding author fields, content, status and vote counts. Being
 * Serializable lets it be passed through Java serialization.
 */
package com.taltatia.ddoctor.question;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Reply implements Serializable {
    public long uid;
	public long rid;
    public long auid;
    public String name;
    public String title;
    public String avatar;
	public String position;
    public int role;
    public int family;
	public ReplyContent content;
	public long qid;
	public int status;
	/**
	 * The JSON key create_time is read into this field named time.
	 */
	@SerializedName("create_time")
	public long time;
	public int hasagree;
	public int agree;
	public int disagree;
	public int replycount;
	public int rate;
}
