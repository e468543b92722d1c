/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.DownloadError: the error of
 * download.
 */
package com.dropbox.core.v2.files;

public final class DownloadError {

    private final LookupError pathValue;

    private DownloadError(LookupError pathValue) {
        this.pathValue = pathValue;
    }

    /**
     * Accepts null, unlike the SDK's path(), which throws IllegalArgumentException.
     */
    public static DownloadError path(LookupError value) {
        return new DownloadError(value);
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
