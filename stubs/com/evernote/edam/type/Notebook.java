/*
 * Stand-in for the Evernote SDK's com.evernote.edam.type.Notebook (the SDK is not served and
 * Evernote can't be reached from this host): a notebook: guid, name, and whether it is the default
 * one.
 */
package com.evernote.edam.type;

/**
 * The real Notebook also has a stack and service timestamps.
 */
public class Notebook {

    private String guid;
    private String name;
    private boolean defaultNotebook;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefaultNotebook() {
        return defaultNotebook;
    }

    public void setDefaultNotebook(boolean defaultNotebook) {
        this.defaultNotebook = defaultNotebook;
    }
}
