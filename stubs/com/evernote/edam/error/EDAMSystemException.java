/*
 * Stand-in for the Evernote SDK's com.evernote.edam.error.EDAMSystemException (the SDK is not
 * served and Evernote can't be reached from this host): the service failed to carry out a request.
 */
package com.evernote.edam.error;

/**
 * No rateLimitDuration here, which the real exception carries for RATE_LIMIT_REACHED.
 */
public class EDAMSystemException extends Exception {

    private final EDAMErrorCode errorCode;

    public EDAMSystemException(EDAMErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public EDAMErrorCode getErrorCode() {
        return errorCode;
    }
}
