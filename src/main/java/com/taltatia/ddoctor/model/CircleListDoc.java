/*
 * Gson reply shape: an errNo code plus data holding a Circle list.
 */
package com.taltatia.ddoctor.model;

import java.util.List;

public class CircleListDoc {
    public int errNo;
    public CircleListData data;

    public static class CircleListData {
        public List<Circle> circles;
    }

}
