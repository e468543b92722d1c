/*
 * Stand-in for the Evernote SDK's com.evernote.client.android.asyncclient.EvernoteCallback (the SDK
 * is not served and Evernote can't be reached from this host): the answer to an asynchronous
 * request (the stand-in answers on the calling thread).
 */
package com.evernote.client.android.asyncclient;

public interface EvernoteCallback<T> {

    void onSuccess(T result);

    void onException(Exception exception);
}
