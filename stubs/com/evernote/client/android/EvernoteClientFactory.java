/*
 * Stand-in for the Evernote SDK's com.evernote.client.android.EvernoteClientFactory: hands out the
 * note store client of a session.
 */
package com.evernote.client.android;

import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;

public class EvernoteClientFactory {

    private final EvernoteSession session;

    EvernoteClientFactory(EvernoteSession session) {
        this.session = session;
    }

    public EvernoteNoteStoreClient getNoteStoreClient() {
        return new EvernoteNoteStoreClient(session);
    }
}
