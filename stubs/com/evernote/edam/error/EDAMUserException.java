/*
 * Stand-in for the Evernote SDK's com.evernote.edam.error.EDAMUserException (the SDK is not served
 * and Evernote can't be reached from this host): the request is wrong or not allowed: the error
 * code and the parameter at fault (e.g. INVALID_AUTH when no one is signed in, DATA_CONFLICT for a
 * notebook name in use).
 */
package com.evernote.edam.error;

public class EDAMUserException extends Exception {

    private final EDAMErrorCode errorCode;
    private final String parameter;

    public EDAMUserException(EDAMErrorCode errorCode, String parameter) {
        super(errorCode + " " + parameter);
        this.errorCode = errorCode;
        this.parameter = parameter;
    }

    public EDAMErrorCode getErrorCode() {
        return errorCode;
    }

    public String getParameter() {
        return parameter;
    }
}
