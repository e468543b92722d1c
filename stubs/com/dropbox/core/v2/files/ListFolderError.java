/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.ListFolderError: the error of
 * list_folder.
 */
package com.dropbox.core.v2.files;

public final class ListFolderError {

    private final LookupError pathValue;

    private ListFolderError(LookupError pathValue) {
        this.pathValue = pathValue;
    }

    /**
     * Accepts null, unlike the SDK's path(), which throws IllegalArgumentException.
     */
    public static ListFolderError path(LookupError value) {
        return new ListFolderError(value);
    }

    public boolean isPath() {
        return pathValue != null;
    }

    public LookupError getPathValue() {
        return pathValue;
    }

    @Override
    public String toString() {
        return "path/" + pathValue;
    }
}
