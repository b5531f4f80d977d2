/*
 * Gson target for a JSON reply whose data object carries a hospital list under "hlist" and an
 * activity record under "activity", with @SerializedName mapping each JSON key to a field.
 */
package com.taltatia.ddoctor.health;

import com.google.gson.annotations.SerializedName;
import com.taltatia.ddoctor.model.Hospital;

import java.util.List;

public class HospitalListDoc {
    public HospitalListData data;

    public static class HospitalListData {
        @SerializedName("hlist")
        public List<Hospital> list;

        @SerializedName("activity")
        public HealthData data;
    }

    public static class HealthData {
        @SerializedName("actid")
        public int actId;

        @SerializedName("city_code")
        public String cityCode;

        @SerializedName("chit_bg")
        public String image;

        /**
         * Held as one raw string, and this class never splits it into separate ids.
         */
        @SerializedName("hid_list")
        public String hids;
    }
}
