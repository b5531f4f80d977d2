/*
 * Holds two text values, advise and drupname, and no other state.
 */
package com.taltatia.ddoctor.model;

public class SearchNormalSickResultItem {
    public String advise;
    public String drupname;
}
