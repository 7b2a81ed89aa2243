/*
 * Stand-in for the unserved Google User Messaging Platform SDK (com.google.android.ump): the error
 * a consent update or form reports.
 */
package com.google.android.ump;

public final class FormError {

    static final int INTERNAL_ERROR = 1;

    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
