/*
 * Gson wrapper for a tag list response, whose data holds the items.
 */
package com.taltatia.ddoctor.member;

import java.util.List;

public class TagListDoc {
    public TagListData data;

    public static class TagListData {
        public List<TagItem> items;
    }
}
