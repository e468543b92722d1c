/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.UploadError: the error of upload.
 */
package com.dropbox.core.v2.files;

public final class UploadError {

    private final UploadWriteFailed pathValue;

    private UploadError(UploadWriteFailed pathValue) {
        this.pathValue = pathValue;
    }

    /**
     * Accepts null, unlike the SDK's path(), which throws IllegalArgumentException.
     */
    public static UploadError path(UploadWriteFailed value) {
        return new UploadError(value);
    }

    public boolean isPath() {
        return pathValue != null;
    }

    public UploadWriteFailed getPathValue() {
        return pathValue;
    }

    @Override
    public String toString() {
        return "path/" + pathValue;
    }
}
