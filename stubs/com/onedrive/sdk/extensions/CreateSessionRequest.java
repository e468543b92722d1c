/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.CreateSessionRequest (the SDK is not
 * served and OneDrive can't be reached from this host): opens an upload session for an item in an
 * existing folder.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;

public class CreateSessionRequest {

    private final OneDriveClient client;
    private final String id;

    CreateSessionRequest(OneDriveClient client, String id) {
        this.client = client;
        this.id = id;
    }

    public UploadSession post() throws ClientException {
        client.check();
        java.io.File target = OneDriveClient.fileOf(id);
        if (target == null || !target.getParentFile().isDirectory()) {
            throw OneDriveClient.error(OneDriveErrorCodes.ItemNotFound, "Parent folder does not exist: " + id);
        }
        if (target.isDirectory()) {
            throw OneDriveClient.error(OneDriveErrorCodes.NameAlreadyExists, "A folder has this name: " + id);
        }
        return new UploadSession(id);
    }
}
