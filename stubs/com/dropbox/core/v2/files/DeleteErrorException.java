/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.DeleteErrorException: the route
 * error of delete_v2, e.g. path_lookup/not_found.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxApiException;

public class DeleteErrorException extends DbxApiException {

    public final DeleteError errorValue;

    public DeleteErrorException(String routeName, DeleteError errorValue) {
        super(null, "Exception in " + routeName + ": " + errorValue);
        this.errorValue = errorValue;
    }
}
