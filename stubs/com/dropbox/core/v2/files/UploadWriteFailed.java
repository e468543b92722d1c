/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.UploadWriteFailed: the write error
 * of a failed upload.
 */
package com.dropbox.core.v2.files;

public final class UploadWriteFailed {

    private final WriteError reason;

    public UploadWriteFailed(WriteError reason) {
        this.reason = reason;
    }

    public WriteError getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return reason.toString();
    }
}
