/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.core.ClientException (the SDK is not served and
 * OneDrive can't be reached from this host): a failed request and its error code, e.g. ItemNotFound
 * for an item removed on disk.
 */
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {

    private final OneDriveErrorCodes errorCode;

    public ClientException(String message, Throwable ex, OneDriveErrorCodes errorCode) {
        super(message, ex);
        this.errorCode = errorCode;
    }

    public boolean isError(OneDriveErrorCodes expectedCode) {
        return errorCode == expectedCode;
    }

    public OneDriveErrorCodes getErrorCode() {
        return errorCode;
    }
}
