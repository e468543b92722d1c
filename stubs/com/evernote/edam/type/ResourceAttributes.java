/*
 * Stand-in for the Evernote SDK's com.evernote.edam.type.ResourceAttributes (the SDK is not served
 * and Evernote can't be reached from this host): the attributes of a resource (its file name).
 */
package com.evernote.edam.type;

/**
 * The real class also has sourceURL and attachment.
 */
public class ResourceAttributes {

    private String fileName;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
