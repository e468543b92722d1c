/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.DbxApiException: a route's own error (the
 * subclasses carry it as errorValue).
 */
package com.dropbox.core;

public class DbxApiException extends DbxException {

    public DbxApiException(String requestId, String message) {
        super(requestId, message);
    }
}
