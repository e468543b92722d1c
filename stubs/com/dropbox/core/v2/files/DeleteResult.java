/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.DeleteResult: the entry delete_v2
 * removed.
 */
package com.dropbox.core.v2.files;

public class DeleteResult {

    private final Metadata metadata;

    public DeleteResult(Metadata metadata) {
        this.metadata = metadata;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
