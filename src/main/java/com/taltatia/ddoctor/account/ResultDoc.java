/*
 * Holds an error number, -1 until set, and an error string.
 */
package com.taltatia.ddoctor.account;

public class ResultDoc {
    public int errNo = -1;
    public String errstr;

}
