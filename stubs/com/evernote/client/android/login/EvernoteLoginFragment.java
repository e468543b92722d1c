/*
 * Stand-in for the Evernote SDK's com.evernote.client.android.login.EvernoteLoginFragment (the SDK
 * is not served and Evernote can't be reached from this host): only the callback an activity
 * implements to hear how EvernoteSession.authenticate ended.
 */
package com.evernote.client.android.login;

public final class EvernoteLoginFragment {

    private EvernoteLoginFragment() {
    }

    public interface ResultCallback {
        void onLoginFinished(boolean successful);
    }
}
