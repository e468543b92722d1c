/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.util.IOUtil: only its upload progress
 * listener.
 */
package com.dropbox.core.util;

public final class IOUtil {

    private IOUtil() {
    }

    public interface ProgressListener {
        /** Bytes written so far. */
        void onProgress(long bytesWritten);
    }
}
