/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.Metadata: an entry of the user's
 * Dropbox, a file or a folder.
 */
package com.dropbox.core.v2.files;

public class Metadata {

    protected final String name;
    protected final String pathLower;
    protected final String pathDisplay;

    public Metadata(String name, String pathLower, String pathDisplay) {
        this.name = name;
        this.pathLower = pathLower;
        this.pathDisplay = pathDisplay;
    }

    public String getName() {
        return name;
    }

    public String getPathLower() {
        return pathLower;
    }

    public String getPathDisplay() {
        return pathDisplay;
    }
}
