/*
 * A follow list response whose data holds hasMore and the FriendInfo list; each entry carries user
 * fields and an embedded DogInfo. MyfriendData and FriendInfo are non-static inner classes, so
 * creating them directly needs a MyfriendListBean.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

//朋友列表
public class MyfriendListBean {


    public int errNo;

    public MyfriendData data;

    public class MyfriendData {
        public boolean hasMore;
        public List<FriendInfo> follows;
    }

    public class FriendInfo {
        public long uid;
        public DogInfo doginfo;
        public String name;
        public String position;
        public String avatar;
        public long fid;
        public long fuid;
        public long create_time;
        public long update_time;
    }
}
