/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.CreateFolderErrorException: the
 * route error of create_folder_v2, e.g. path/conflict.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxApiException;

public class CreateFolderErrorException extends DbxApiException {

    public final CreateFolderError errorValue;

    public CreateFolderErrorException(String routeName, CreateFolderError errorValue) {
        super(null, "Exception in " + routeName + ": " + errorValue);
        this.errorValue = errorValue;
    }
}
