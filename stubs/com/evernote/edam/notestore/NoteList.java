/*
 * Stand-in for the Evernote SDK's com.evernote.edam.notestore.NoteList (the SDK is not served and
 * Evernote can't be reached from this host): a page of the notes findNotes found (without content
 * or resource data).
 */
package com.evernote.edam.notestore;

import com.evernote.edam.type.Note;

import java.util.List;

/**
 * Read-only here; the real NoteList has setters and also carries updateCount and searchedWords.
 */
public class NoteList {

    private final int startIndex;
    private final int totalNotes;
    private final List<Note> notes;

    public NoteList(int startIndex, int totalNotes, List<Note> notes) {
        this.startIndex = startIndex;
        this.totalNotes = totalNotes;
        this.notes = notes;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getTotalNotes() {
        return totalNotes;
    }

    public List<Note> getNotes() {
        return notes;
    }
}
