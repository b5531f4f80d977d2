/*
 * Splits form-style query text into decoded name/value pairs and merges them into a map that holds
 * several values per name.
 */
package com.taltatia.ddoctor.base.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * 解析 a=1&b=2 形式的参数
 */
public class RequestUtil {

    /**
     * 把 data 中的参数解码后加入 map，同名参数的值依次追加
     */
    public static void parseParameters(Map<String, String[]> map, String data, String encoding)
            throws UnsupportedEncodingException {
        if (data == null || data.length() == 0) {
            return;
        }
        // Example: a=1&a=2&b gives a -> [1, 2] and b -> an empty string; empty pieces from && are
        // skipped.
        for (String pair : data.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            // Splits at the first '=', so x=1=2 has the value 1=2.
            int index = pair.indexOf('=');
            String name = index >= 0 ? pair.substring(0, index) : pair;
            String value = index >= 0 ? pair.substring(index + 1) : "";
            // URLDecoder also turns '+' into a space and throws IllegalArgumentException on a
            // malformed % escape.
            name = URLDecoder.decode(name, encoding);
            value = URLDecoder.decode(value, encoding);

            String[] oldValues = map.get(name);
            String[] newValues;
            if (oldValues == null) {
                newValues = new String[]{value};
            } else {
                // Each repeated name copies the old array into a new one that is one slot longer.
                newValues = new String[oldValues.length + 1];
                System.arraycopy(oldValues, 0, newValues, 0, oldValues.length);
                newValues[oldValues.length] = value;
            }
            map.put(name, newValues);
        }
    }
}
