package com.taltatia.ddoctor.utils;

import java.nio.charset.Charset;

/**
 * Spells Chinese text by the initial of each character's pinyin (read from the character's GB2312 position,
 * where the common characters stand in pinyin order); letters and other characters are kept, lower-cased.
 */
public class CharacterParser {
    // first GB2312 code (high byte * 256 + low byte) of the characters read with each initial
    private static final int[] STARTS = {45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614, 48119, 49062, 49324,
            49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698, 52980, 53689, 54481, 55290};
    private static final char[] INITIALS = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'o', 'p',
            'q', 'r', 's', 't', 'w', 'x', 'y', 'z'};
    private static final Charset GB2312 = Charset.forName("GB2312");
    private static final CharacterParser INSTANCE = new CharacterParser();

    public static CharacterParser getInstance() {
        return INSTANCE;
    }

    public String getSelling(String text) {
        StringBuilder spelled = new StringBuilder();
        if (text == null) {
            return "";
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            spelled.append(c < 128 ? Character.toLowerCase(c) : initialOf(c));
        }
        return spelled.toString();
    }

    private static char initialOf(char c) {
        byte[] bytes = String.valueOf(c).getBytes(GB2312);
        if (bytes.length == 2) {
            int code = (bytes[0] & 0xff) * 256 + (bytes[1] & 0xff);
            for (int i = 0; i < INITIALS.length; i++) {
                if (code >= STARTS[i] && code < STARTS[i + 1]) {
                    return INITIALS[i];
                }
            }
        }
        return c;
    }
}
