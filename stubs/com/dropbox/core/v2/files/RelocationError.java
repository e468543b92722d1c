/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.files.RelocationError: the error of
 * move_v2: the source could not be looked up or the target written.
 */
package com.dropbox.core.v2.files;

public final class RelocationError {

    private final LookupError fromLookupValue;
    private final WriteError toValue;

    private RelocationError(LookupError fromLookupValue, WriteError toValue) {
        this.fromLookupValue = fromLookupValue;
        this.toValue = toValue;
    }

    public static RelocationError fromLookup(LookupError value) {
        return new RelocationError(value, null);
    }

    public static RelocationError to(WriteError value) {
        return new RelocationError(null, value);
    }

    public boolean isFromLookup() {
        return fromLookupValue != null;
    }

    public LookupError getFromLookupValue() {
        return fromLookupValue;
    }

    public boolean isTo() {
        return toValue != null;
    }

    public WriteError getToValue() {
        return toValue;
    }

    @Override
    public String toString() {
        return isFromLookup() ? "from_lookup/" + fromLookupValue : "to/" + toValue;
    }
}
