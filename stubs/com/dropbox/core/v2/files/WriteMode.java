/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.WriteMode: what an upload does when
 * the path holds a file: add (keep it), overwrite, or update a given revision.
 */
package com.dropbox.core.v2.files;

public final class WriteMode {

    public enum Tag { ADD, OVERWRITE, UPDATE }

    public static final WriteMode ADD = new WriteMode(Tag.ADD, null);
    public static final WriteMode OVERWRITE = new WriteMode(Tag.OVERWRITE, null);

    private final Tag tag;
    private final String updateValue;

    private WriteMode(Tag tag, String updateValue) {
        this.tag = tag;
        this.updateValue = updateValue;
    }

    /** Overwrites only while the file's revision is still rev. */
    public static WriteMode update(String rev) {
        // Takes any rev, null too; the SDK rejects a malformed one.
        return new WriteMode(Tag.UPDATE, rev);
    }

    public Tag tag() {
        return tag;
    }

    public boolean isAdd() {
        return tag == Tag.ADD;
    }

    public boolean isOverwrite() {
        return tag == Tag.OVERWRITE;
    }

    public boolean isUpdate() {
        return tag == Tag.UPDATE;
    }

    public String getUpdateValue() {
        return updateValue;
    }
}
