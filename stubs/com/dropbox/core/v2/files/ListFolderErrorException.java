/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.ListFolderErrorException: the route
 * error of list_folder, e.g. path/not_found.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxApiException;

public class ListFolderErrorException extends DbxApiException {

    public final ListFolderError errorValue;

    public ListFolderErrorException(String routeName, ListFolderError errorValue) {
        super(null, "Exception in " + routeName + ": " + errorValue);
        this.errorValue = errorValue;
    }
}
