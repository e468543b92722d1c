/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.RelocationResult: the entry move_v2
 * moved, at its new path.
 */
package com.dropbox.core.v2.files;

public class RelocationResult {

    private final Metadata metadata;

    public RelocationResult(Metadata metadata) {
        this.metadata = metadata;
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
