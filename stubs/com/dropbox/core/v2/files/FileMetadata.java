/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.FileMetadata: a file: its id,
 * revision, size and content hash (Dropbox's block SHA-256).
 */
package com.dropbox.core.v2.files;

public class FileMetadata extends Metadata {

    private final String id;
    private final String rev;
    private final long size;
    private final String contentHash;

    /**
     * Unlike the SDK, checks no argument pattern.
     */
    public FileMetadata(String name, String id, String rev, long size, String pathLower, String pathDisplay, String contentHash) {
        super(name, pathLower, pathDisplay);
        this.id = id;
        this.rev = rev;
        this.size = size;
        this.contentHash = contentHash;
    }

    public String getId() {
        return id;
    }

    public String getRev() {
        return rev;
    }

    public long getSize() {
        return size;
    }

    public String getContentHash() {
        return contentHash;
    }
}
