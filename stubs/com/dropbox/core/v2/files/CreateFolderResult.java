/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.CreateFolderResult: the folder
 * create_folder_v2 made.
 */
package com.dropbox.core.v2.files;

public class CreateFolderResult {

    private final FolderMetadata metadata;

    public CreateFolderResult(FolderMetadata metadata) {
        this.metadata = metadata;
    }

    public FolderMetadata getMetadata() {
        return metadata;
    }
}
