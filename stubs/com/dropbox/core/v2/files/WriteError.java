/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.WriteError: why a path could not be
 * written.
 */
package com.dropbox.core.v2.files;

public final class WriteError {

    public enum Tag { CONFLICT, NO_WRITE_PERMISSION, INSUFFICIENT_SPACE, DISALLOWED_NAME, OTHER }

    public static final WriteError NO_WRITE_PERMISSION = new WriteError(Tag.NO_WRITE_PERMISSION);
    public static final WriteError INSUFFICIENT_SPACE = new WriteError(Tag.INSUFFICIENT_SPACE);
    public static final WriteError DISALLOWED_NAME = new WriteError(Tag.DISALLOWED_NAME);
    /**
     * The SDK has no such constant: its conflict carries a WriteConflictError, built with
     * WriteError.conflict().
     */
    static final WriteError CONFLICT = new WriteError(Tag.CONFLICT);

    private final Tag tag;

    private WriteError(Tag tag) {
        this.tag = tag;
    }

    public Tag tag() {
        return tag;
    }

    public boolean isConflict() {
        return tag == Tag.CONFLICT;
    }

    public boolean isNoWritePermission() {
        return tag == Tag.NO_WRITE_PERMISSION;
    }

    public boolean isInsufficientSpace() {
        return tag == Tag.INSUFFICIENT_SPACE;
    }

    @Override
    public String toString() {
        return tag.name().toLowerCase();
    }
}
