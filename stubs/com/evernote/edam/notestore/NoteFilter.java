/*
 * Stand-in for the Evernote SDK's com.evernote.edam.notestore.NoteFilter (the SDK is not served and
 * Evernote can't be reached from this host): which notes findNotes returns: search words
 * ("intitle:" terms match the title, others the title or content) and a notebook (none: all).
 */
package com.evernote.edam.notestore;

/**
 * Only words and notebookGuid; the real filter also has order, ascending and tagGuids.
 */
public class NoteFilter {

    private String words;
    private String notebookGuid;

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public String getNotebookGuid() {
        return notebookGuid;
    }

    public void setNotebookGuid(String notebookGuid) {
        this.notebookGuid = notebookGuid;
    }
}
