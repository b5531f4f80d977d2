/*
 * Compares list entries by sort letter and puts entries under "#" after all letter groups. Within
 * one group it compares the names' pinyin spellings from CharacterParser, so equal letters are
 * ordered by the whole spelled name.
 */
package com.taltatia.ddoctor.utils;

import com.taltatia.ddoctor.search.searcheditbar.SortModel;

import java.util.Comparator;

/**
 * Orders entries by their sort letter, "#" after the letters, then by pinyin of the name.
 */
public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel a, SortModel b) {
        boolean aOther = "#".equals(a.getSortLetters());
        boolean bOther = "#".equals(b.getSortLetters());
        if (aOther != bOther) {
            // Exactly one side is "#", and that side sorts later.
            return aOther ? 1 : -1;
        }
        // Plain String comparison, e.g. "A" before "B"; both sides are non-"#" here or both are
        // "#".
        int byLetter = a.getSortLetters().compareTo(b.getSortLetters());
        if (byLetter != 0) {
            return byLetter;
        }
        CharacterParser parser = CharacterParser.getInstance();
        return parser.getSelling(a.getName()).compareTo(parser.getSelling(b.getName()));
    }
}
