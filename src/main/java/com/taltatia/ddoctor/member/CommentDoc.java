/*
 * Gson target for a reply whose data object holds a list of Comment entries.
 */
package com.taltatia.ddoctor.member;

import java.util.List;

public class CommentDoc {

    public static class CommentData {

        public List<Comment> comments;

    }

    public CommentData data;

}
