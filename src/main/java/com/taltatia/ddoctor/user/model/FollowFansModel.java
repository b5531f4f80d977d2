/*
 * Holds one page of a follow or fans listing, split into plain users and experts, with a hasMore
 * flag alongside. No field is annotated, so every name must match its JSON key.
 */
package com.taltatia.ddoctor.user.model;

import java.io.Serializable;
import java.util.List;

public class FollowFansModel {
    public List<User> userlist;
    public List<Expert> expertlist;
    public boolean hasMore;

    /**
     * This User is a different type from DogListModel.User and carries only the fields shown in a
     * list, plus hasfallow.
     */
    public class User implements Serializable{
        public long uid;
        public int role;
        public String name;
        public String avatar;
        public String position;
        public String signature;
        public int sex;
        public int hasfallow;
        public int family;
    }
    
    public class Expert implements Serializable{
        public long eid;
        public long uid;
        public String ravatar;
        public String rname;
        public String title;
        public String position;
        public String location;
        public float rate;
        public String skill;
        public String introduction;
        public int hasfallow;
        public int expert_type;
    }
}
