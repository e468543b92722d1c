/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.DeleteError: the error of
 * delete_v2.
 */
package com.dropbox.core.v2.files;

public final class DeleteError {

    private final LookupError pathValue;

    private DeleteError(LookupError pathValue) {
        this.pathValue = pathValue;
    }

    /**
     * Accepts null, unlike the SDK's pathLookup(), which throws IllegalArgumentException.
     */
    public static DeleteError pathLookup(LookupError value) {
        return new DeleteError(value);
    }

    public boolean isPathLookup() {
        return pathValue != null;
    }

    public LookupError getPathLookupValue() {
        return pathValue;
    }

    @Override
    public String toString() {
        return "path_lookup/" + pathValue;
    }
}
