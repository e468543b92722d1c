/*
 * Stand-in for google-api-client-android's
 * com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException: the
 * stand-in Drive throws it when its credential has no signed-in account.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException {

    /**
     * Takes only a message; the real one wraps a UserRecoverableAuthException and offers
     * getIntent.
     */
    public UserRecoverableAuthIOException(String message) {
        super(message);
    }
}
