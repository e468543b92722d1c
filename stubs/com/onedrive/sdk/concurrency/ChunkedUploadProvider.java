/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.concurrency.ChunkedUploadProvider (the SDK is
 * not served and OneDrive can't be reached from this host): uploads a stream through an upload
 * session, reporting the progress and the uploaded item to the callback.
 */
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.UploadSession;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ChunkedUploadProvider<UploadType> {

    private final UploadSession session;
    private final InputStream inputStream;
    private final int streamSize;
    private final Class<UploadType> uploadTypeClass;

    public ChunkedUploadProvider(UploadSession session, IOneDriveClient client, InputStream inputStream, int streamSize, Class<UploadType> uploadTypeClass) {
        this.session = session;
        this.inputStream = inputStream;
        this.streamSize = streamSize;
        this.uploadTypeClass = uploadTypeClass;
    }

    /**
     * Ignores options and the chunk size and retry count in configs, which the SDK uses when it
     * uploads in chunks.
     */
    public void upload(List<?> options, IProgressCallback<UploadType> callback, int... configs) throws IOException {
        Item item;
        try {
            item = session.write(inputStream, written -> callback.progress(written, streamSize));
        } catch (ClientException e) {
            callback.failure(e);
            return;
        }
        callback.success(uploadTypeClass.cast(item));
    }
}
