/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.LookupError: why a path could not
 * be looked up.
 */
package com.dropbox.core.v2.files;

public final class LookupError {

    /**
     * Has fewer tags than the SDK's LookupError, which also has malformed_path, restricted_content
     * and others.
     */
    public enum Tag { NOT_FOUND, NOT_FILE, NOT_FOLDER, OTHER }

    public static final LookupError NOT_FOUND = new LookupError(Tag.NOT_FOUND);
    public static final LookupError NOT_FILE = new LookupError(Tag.NOT_FILE);
    public static final LookupError NOT_FOLDER = new LookupError(Tag.NOT_FOLDER);

    private final Tag tag;

    private LookupError(Tag tag) {
        this.tag = tag;
    }

    public Tag tag() {
        return tag;
    }

    public boolean isNotFound() {
        return tag == Tag.NOT_FOUND;
    }

    public boolean isNotFile() {
        return tag == Tag.NOT_FILE;
    }

    public boolean isNotFolder() {
        return tag == Tag.NOT_FOLDER;
    }

    @Override
    public String toString() {
        return tag.name().toLowerCase();
    }
}
