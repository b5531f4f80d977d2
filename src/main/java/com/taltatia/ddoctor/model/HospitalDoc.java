/*
 * Wraps a single Hospital under data.hospital.
 */
package com.taltatia.ddoctor.model;

public class HospitalDoc {
    public HospitalData data;

    public static class HospitalData{
        public Hospital hospital;
    }
}
