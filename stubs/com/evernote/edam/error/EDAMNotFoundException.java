/*
 * Stand-in for the Evernote SDK's com.evernote.edam.error.EDAMNotFoundException (the SDK is not
 * served and Evernote can't be reached from this host): what was asked for does not exist, e.g.
 * identifier "Notebook.guid" for a notebook removed on disk.
 */
package com.evernote.edam.error;

public class EDAMNotFoundException extends Exception {

    private final String identifier;
    private final String key;

    public EDAMNotFoundException(String identifier, String key) {
        super(identifier + " " + key);
        this.identifier = identifier;
        this.key = key;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getKey() {
        return key;
    }
}
