/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.InvalidAccessTokenException: the access
 * token is not (or no longer) the signed-in local account's (HTTP 401).
 */
package com.dropbox.core;

public class InvalidAccessTokenException extends DbxException {

    public InvalidAccessTokenException(String requestId, String message) {
        super(requestId, message);
    }
}
