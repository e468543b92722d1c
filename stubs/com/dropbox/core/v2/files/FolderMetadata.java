/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.FolderMetadata: a folder.
 */
package com.dropbox.core.v2.files;

public class FolderMetadata extends Metadata {

    private final String id;

    /**
     * Checks no argument, unlike the SDK.
     */
    public FolderMetadata(String name, String id, String pathLower, String pathDisplay) {
        super(name, pathLower, pathDisplay);
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
