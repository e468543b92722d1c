/*
 * Stand-in for the Evernote SDK's com.evernote.edam.error.EDAMErrorCode (the SDK is not served and
 * Evernote can't be reached from this host): the error codes of EDAMUserException and
 * EDAMSystemException.
 */
package com.evernote.edam.error;

/**
 * Only some of the real enum's codes; the SDK's also has ENML_VALIDATION and RATE_LIMIT_REACHED.
 */
public enum EDAMErrorCode {
    UNKNOWN,
    BAD_DATA_FORMAT,
    PERMISSION_DENIED,
    INTERNAL_ERROR,
    DATA_REQUIRED,
    LIMIT_REACHED,
    QUOTA_REACHED,
    INVALID_AUTH,
    AUTH_EXPIRED,
    DATA_CONFLICT
}
