/*
 * An expert detail payload: an avatar, the ExpertInfo, a follow flag, and a percentage string read
 * from the JSON key googpercet.
 */
package com.taltatia.ddoctor.model;

import com.google.gson.annotations.SerializedName;

public class ExpertDoc {
    public ExpertData data;

    public static class ExpertData {
        public String avatar;
        public ExpertInfo expert;
        public int hasfollowed;
        @SerializedName("googpercet")
        public String goodPercent;
    }

}
