package com.eldavia.api.v4;

/**
 * Stands in for the Eldavia Java client's exception (the client is not served): a failed request,
 * with the service's status code (-1 when the request did not reach the service, or when it wraps
 * another error).
 */
public class EldaViaException extends Exception {
    public static final int CODE_NOT_FOUND = 5;

    private final int code;

    public EldaViaException(Throwable cause) {
        super(cause);
        this.code = -1;
    }

    public EldaViaException(int code, String message) {
        super(message + " (" + code + ")");
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
