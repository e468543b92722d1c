/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.RelocationErrorException: the route
 * error of move_v2, e.g. from_lookup/not_found or to/conflict.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxApiException;

public class RelocationErrorException extends DbxApiException {

    public final RelocationError errorValue;

    public RelocationErrorException(String routeName, RelocationError errorValue) {
        super(null, "Exception in " + routeName + ": " + errorValue);
        this.errorValue = errorValue;
    }
}
