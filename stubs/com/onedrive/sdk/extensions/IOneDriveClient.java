/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.IOneDriveClient (the SDK is not
 * served and OneDrive can't be reached from this host): a signed-in client.
 */
package com.onedrive.sdk.extensions;

public interface IOneDriveClient {

    DriveRequestBuilder getDrive();
}
