/*
 * A chat room payload holding both participants' UserInfo and the list of reply messages, all
 * under data.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class ChattingRoomDoc {
    public ChattingRoomData data;

    public static class ChattingRoomData {
        public UserInfo user;
        public UserInfo to_user;
        public List<ChattingMsg> replys;
    }
}
