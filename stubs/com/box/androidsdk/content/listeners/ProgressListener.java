/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.listeners.ProgressListener: told
 * the bytes written so far as an upload proceeds.
 */
package com.box.androidsdk.content.listeners;

public interface ProgressListener {

    void onProgressChanged(long numBytes, long totalBytes);
}
