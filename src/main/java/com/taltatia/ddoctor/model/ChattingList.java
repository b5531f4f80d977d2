/*
 * Wraps a list of ChattingMsg objects under data.chats.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class ChattingList {
    public ChattingListData data;

    public static class ChattingListData {
        public List<ChattingMsg> chats;
    }
}
