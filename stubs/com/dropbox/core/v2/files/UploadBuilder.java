/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.UploadBuilder: an upload to a path,
 * with its write mode and autorename.
 */
package com.dropbox.core.v2.files;

import com.dropbox.core.DbxException;
import com.dropbox.core.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;

public class UploadBuilder {

    private final DbxUserFilesRequests files;
    private final String path;
    private WriteMode mode = WriteMode.ADD;
    private boolean autorename;

    UploadBuilder(DbxUserFilesRequests files, String path) {
        this.files = files;
        this.path = path;
    }

    public UploadBuilder withMode(WriteMode mode) {
        this.mode = mode == null ? WriteMode.ADD : mode;
        return this;
    }

    public UploadBuilder withAutorename(Boolean autorename) {
        this.autorename = autorename != null && autorename;
        return this;
    }

    public FileMetadata uploadAndFinish(InputStream in) throws UploadErrorException, DbxException, IOException {
        return uploadAndFinish(in, null);
    }

    public FileMetadata uploadAndFinish(InputStream in, IOUtil.ProgressListener progressListener) throws UploadErrorException, DbxException, IOException {
        // The bytes only go into a local file here, with no upload size cap, unlike the upload
        // route, which rejects bodies over 150 MB.
        return files.upload(path, mode, autorename, in, progressListener);
    }
}
