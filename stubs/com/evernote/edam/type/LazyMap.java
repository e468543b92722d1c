/*
 * Stand-in for the Evernote SDK's com.evernote.edam.type.LazyMap (the SDK is not served and
 * Evernote can't be reached from this host): a note's application data (key to value).
 */
package com.evernote.edam.type;

import java.util.Map;

/**
 * The real LazyMap can hold only keys (keysOnly) with fullMap unset.
 */
public class LazyMap {

    private final Map<String, String> fullMap;

    public LazyMap(Map<String, String> fullMap) {
        this.fullMap = fullMap;
    }

    public Map<String, String> getFullMap() {
        return fullMap;
    }
}
