/*
 * A mall response with an error number and a list of MallItem under data.list.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class MallDoc {
    public int errNo;
    public MallData data;

    public static class MallData {
        public List<MallItem> list;
    }
}
