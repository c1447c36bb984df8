/*
 * Checked exception that pairs a localized message with one of the integer codes below, so callers
 * can branch on getErrorCode instead of on text.
 */
package com.melnenia.lib;

public class MelneNiaException extends Exception {

    private static final long serialVersionUID = 1L;

    public static final int ARGS_IS_NULL_EXCEPTION = 0;
    public static final int ARGS_FORMAT_EXCEPTION = 1;
    public static final int ARGS_NOT_SUPPORTED_EXCEPTION = 2;
    public static final int SIGNATURE_IS_MISSING_EXCEPTION = 3;
    public static final int ANOTHER_PAYMENT_IS_STARTED_EXCEPTION = 4;


    private int errorCode;

    public MelneNiaException(int errorCode, String exception) {
        super(exception);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
