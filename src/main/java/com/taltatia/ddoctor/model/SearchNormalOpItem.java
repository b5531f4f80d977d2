/*
 * Pairs an integer opType with a text opName.
 */
package com.taltatia.ddoctor.model;

public class SearchNormalOpItem {
    public int opType;
    public String opName;
}
