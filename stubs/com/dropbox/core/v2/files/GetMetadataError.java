/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.GetMetadataError: the error of
 * get_metadata.
 */
package com.dropbox.core.v2.files;

public final class GetMetadataError {

    private final LookupError pathValue;

    private GetMetadataError(LookupError pathValue) {
        this.pathValue = pathValue;
    }

    /**
     * Accepts null, unlike the SDK's path(), which throws IllegalArgumentException.
     */
    public static GetMetadataError path(LookupError value) {
        return new GetMetadataError(value);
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
