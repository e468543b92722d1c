/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.concurrency.IProgressCallback (the SDK is not
 * served and OneDrive can't be reached from this host): a callback that is also told the progress
 * of an upload.
 */
package com.onedrive.sdk.concurrency;

public interface IProgressCallback<Result> extends ICallback<Result> {

    void progress(long current, long max);
}
