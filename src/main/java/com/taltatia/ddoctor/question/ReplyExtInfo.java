/*
 * Fields-only holder for the extra details that a reply's content can carry; it has no behavior,
 * and callers read and write the fields directly.
 */
package com.taltatia.ddoctor.question;

public class ReplyExtInfo {
    public long wid;
    public String location;
    public String name;
    public String pic;
    public int rate;
    public String info;
    public String tmp;
    public int type;
}
