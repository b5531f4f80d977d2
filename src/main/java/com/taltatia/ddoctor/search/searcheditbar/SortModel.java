package com.taltatia.ddoctor.search.searcheditbar;

/**
 * A wiki entry of a list sorted by pinyin: its name, wiki id and the letter it is sorted under ("#" for others).
 */
public class SortModel {
    private String name;
    private int wid;
    private String sortLetters;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWid() {
        return wid;
    }

    public void setWid(int wid) {
        this.wid = wid;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
