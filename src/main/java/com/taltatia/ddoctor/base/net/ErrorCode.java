/*
 * Groups the integer error code constants of the net package in one holder class.
 */
package com.taltatia.ddoctor.base.net;

public class ErrorCode {

    public static final int NEED_LOGIN = 3;

    public static final int ERROR_CODE_DEFAULT = 0;

    public static final int ERROR_CODE_JSONERROR = -99999;

    public static final int TOKEN_ERROR = 99;

}
