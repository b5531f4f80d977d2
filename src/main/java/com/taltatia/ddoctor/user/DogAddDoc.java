/*
 * Plain data holder with an error number, error text and a nested data object carrying one
 * DogInfo.
 */
package com.taltatia.ddoctor.user;

import com.taltatia.ddoctor.model.DogInfo;

public class DogAddDoc {

    public int errNo;
    public String errstr;
    public DogAddData data;

    public static class DogAddData {
        public DogInfo dog;
    }
}
