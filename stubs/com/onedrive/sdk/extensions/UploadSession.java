/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.UploadSession (the SDK is not served
 * and OneDrive can't be reached from this host): an upload session; its upload provider writes the
 * item's content in chunks.
 */
package com.onedrive.sdk.extensions;

import com.microsoft.cloudstandin.CloudStandIn;
import com.onedrive.sdk.concurrency.ChunkedUploadProvider;
import com.onedrive.sdk.core.OneDriveErrorCodes;

import java.io.IOException;
import java.io.InputStream;

public class UploadSession {

    /** The id of the item being uploaded. */
    public final String uploadUrl;

    UploadSession(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public <UploadType> ChunkedUploadProvider<UploadType> createUploadProvider(IOneDriveClient client, InputStream inputStream, int streamSize, Class<UploadType> uploadTypeClass) {
        return new ChunkedUploadProvider<>(this, client, inputStream, streamSize, uploadTypeClass);
    }

    /** Writes the item's content, telling progress the bytes written so far; the uploaded item. */
    public Item write(InputStream inputStream, CloudStandIn.Progress progress) throws IOException {
        java.io.File target = OneDriveClient.fileOf(uploadUrl);
        if (target == null || !target.getParentFile().isDirectory()) {
            throw OneDriveClient.error(OneDriveErrorCodes.UploadSessionFailed, "Parent folder does not exist: " + uploadUrl);
        }
        CloudStandIn.copy(inputStream, target, 320 * 1024, progress);
        return OneDriveClient.item(target);
    }
}
