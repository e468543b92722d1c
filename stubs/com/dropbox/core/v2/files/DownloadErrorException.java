/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.DownloadErrorException: the route
 * error of download, e.g. path/not_found.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxApiException;

public class DownloadErrorException extends DbxApiException {

    public final DownloadError errorValue;

    public DownloadErrorException(String routeName, DownloadError errorValue) {
        super(null, "Exception in " + routeName + ": " + errorValue);
        this.errorValue = errorValue;
    }
}
