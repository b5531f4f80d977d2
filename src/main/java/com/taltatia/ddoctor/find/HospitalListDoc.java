/*
 * Holds the hospital-list response that both network requests are parsed into: a nearby list, a
 * second rate list, and paging fields.
 */
package com.taltatia.ddoctor.find;

import com.taltatia.ddoctor.model.Hospital;

import java.util.List;

public class HospitalListDoc {
    public static class HospitalListData {
        public List<Hospital> hospitals;
        public List<Hospital> hospitalsRate;
        public int offset;
        public int limit;
        public boolean hasMore;
    }

    public HospitalListData data;
}
