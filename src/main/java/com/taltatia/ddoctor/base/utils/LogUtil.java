/*
 * Holds a single LOGGABLE flag, fixed to false.
 */
package com.taltatia.ddoctor.base.utils;

public final class LogUtil {
    public static final boolean LOGGABLE = false;

}
