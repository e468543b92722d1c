/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.DbxException (the SDK is served, but does
 * nothing without Dropbox's servers): the base of every error a Dropbox request reports.
 */
package com.dropbox.core;

public class DbxException extends Exception {

    private final String requestId;

    public DbxException(String message) {
        this(null, message);
    }

    public DbxException(String requestId, String message) {
        super(message);
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
