/*
 * Stand-in for the Google Drive API's com.google.api.services.drive.model.FileList: the files a
 * list request found (all of them, in one page).
 */
package com.google.api.services.drive.model;

import java.util.List;

/**
 * Unlike Drive's FileList, this has no nextPageToken.
 */
public final class FileList {

    private List<File> files;

    public List<File> getFiles() {
        return files;
    }

    public FileList setFiles(List<File> files) {
        this.files = files;
        return this;
    }
}
