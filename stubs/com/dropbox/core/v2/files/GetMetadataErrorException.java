/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.GetMetadataErrorException: the
 * route error of get_metadata, e.g. path/not_found.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxApiException;

public class GetMetadataErrorException extends DbxApiException {

    public final GetMetadataError errorValue;

    public GetMetadataErrorException(String routeName, GetMetadataError errorValue) {
        super(null, "Exception in " + routeName + ": " + errorValue);
        this.errorValue = errorValue;
    }
}
