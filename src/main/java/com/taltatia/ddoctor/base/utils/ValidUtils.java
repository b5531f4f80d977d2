/*
 * Accepts a phone number only if it is exactly eleven digits; ten digits or any other character
 * fails.
 */
package com.taltatia.ddoctor.base.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidUtils {
    public static boolean IsValidMobileNo(String MobileNo) {
        // The anchors ^ and $ make find() behave as a whole-string match.
        String regExp = "^\\d{11}$";
        Pattern pattern = Pattern.compile(regExp);
        Matcher matcher = pattern.matcher(MobileNo);
        return matcher.find();
    }
}
