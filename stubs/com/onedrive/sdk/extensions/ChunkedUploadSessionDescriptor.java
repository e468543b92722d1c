/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor (the
 * SDK is not served and OneDrive can't be reached from this host): what an upload session is
 * created with.
 */
package com.onedrive.sdk.extensions;

public class ChunkedUploadSessionDescriptor {
}
