/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.concurrency.ICallback (the SDK is not served and
 * OneDrive can't be reached from this host): the answer to an asynchronous request (the stand-in
 * answers on the calling thread).
 */
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {

    void success(Result result);

    void failure(ClientException ex);
}
