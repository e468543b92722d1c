/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.CreateFolderError: the error of
 * create_folder_v2.
 */
package com.dropbox.core.v2.files;

public final class CreateFolderError {

    private final WriteError pathValue;

    private CreateFolderError(WriteError pathValue) {
        this.pathValue = pathValue;
    }

    /**
     * Accepts null, unlike the SDK's path(), which throws IllegalArgumentException.
     */
    public static CreateFolderError path(WriteError value) {
        return new CreateFolderError(value);
    }

    public boolean isPath() {
        return pathValue != null;
    }

    public WriteError getPathValue() {
        return pathValue;
    }

    @Override
    public String toString() {
        return "path/" + pathValue;
    }
}
