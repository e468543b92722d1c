/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.UploadErrorException: the route
 * error of upload, e.g. path/conflict.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxApiException;

public class UploadErrorException extends DbxApiException {

    public final UploadError errorValue;

    public UploadErrorException(String routeName, UploadError errorValue) {
        super(null, "Exception in " + routeName + ": " + errorValue);
        this.errorValue = errorValue;
    }
}
