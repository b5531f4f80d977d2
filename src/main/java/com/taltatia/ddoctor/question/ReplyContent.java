/*
 * Plain mutable holder for a reply's text, an int type and an extra-info object; it has no logic.
 */
package com.taltatia.ddoctor.question;

public class ReplyContent {
    public String content;
    public int type;
    public ReplyExtInfo ext;
}
