/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.DbxDownloader: the content of a download
 * (a file of the stand-in's local Dropbox folder) and its metadata.
 */
package com.dropbox.core;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbxDownloader<R> implements Closeable {

    private final R result;
    private final File file;

    public DbxDownloader(R result, File file) {
        this.result = result;
        this.file = file;
    }

    public R getResult() {
        return result;
    }

    public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    /** Copies the content to out (which stays open) and returns the metadata. */
    public R download(OutputStream out) throws DbxException, IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        return result;
    }

    /**
     * Empty, unlike the SDK's; close each getInputStream stream yourself.
     */
    @Override
    public void close() {
    }
}
