/*
 * Plain data holders with public fields and no methods: a MessageDoc carries one MessageData,
 * whose list holds Question records.
 */
package com.taltatia.ddoctor.message;

import java.io.Serializable;
import java.util.List;

public class MessageDoc {

    /**
     * Stays null until assigned, since nothing here initializes it.
     */
    public MessageData data;

    public final static class MessageData {
        public List<Question> msgqlist;
    }

    /**
     * Non-static inner class, so creating a Question needs an enclosing MessageDoc instance.
     */
    public class Question implements Serializable {
        public String name;
        public String aName;
        public long qid;
        public long tid;
        public long auid;
        public int cid;
        public long uid;
        public long create_time;
        public long update_time;
        public long fromUid;

        public int status;
        public String content;
        public List<String> pics;
        public boolean is_answered;
        public int reply_num;
        public String avatar;
        public long age;
        public int sex;
        public int family;
        public int role;
        public String position;
        public String aAvatar;
        public long collecid;
        public String redContent;
        public int rate;
        public int anonymity;
        public int isread;
    }
}
