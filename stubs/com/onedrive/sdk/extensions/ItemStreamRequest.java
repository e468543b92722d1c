/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.ItemStreamRequest (the SDK is not
 * served and OneDrive can't be reached from this host): read or replace the content of a file.
 */
package com.onedrive.sdk.extensions;

import com.microsoft.cloudstandin.CloudStandIn;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads or overwrites the local file that an id names, after client.check(): get opens it as a
 * FileInputStream, and put replaces its content with the given bytes, refusing a folder and a
 * missing id.
 */
public class ItemStreamRequest {

    private final OneDriveClient client;
    private final String id;

    ItemStreamRequest(OneDriveClient client, String id) {
        this.client = client;
        this.id = id;
    }

    public InputStream get() throws ClientException {
        client.check();
        java.io.File file = OneDriveClient.locate(id);
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e, OneDriveErrorCodes.InvalidRequest);
        }
    }

    public void get(ICallback<InputStream> callback) {
        InputStream result;
        try {
            result = get();
        } catch (ClientException e) {
            callback.failure(e);
            return;
        }
        callback.success(result);
    }

    public Item put(byte[] content) throws ClientException {
        client.check();
        java.io.File file = OneDriveClient.locate(id);
        if (file.isDirectory()) {
            throw OneDriveClient.error(OneDriveErrorCodes.InvalidRequest, "Not a file: " + id);
        }
        try {
            CloudStandIn.copy(new ByteArrayInputStream(content), file, Integer.MAX_VALUE, null);
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e, OneDriveErrorCodes.GeneralException);
        }
        return OneDriveClient.item(file);
    }

    public void put(byte[] content, ICallback<Item> callback) {
        Item result;
        try {
            result = put(content);
        } catch (ClientException e) {
            callback.failure(e);
            return;
        }
        callback.success(result);
    }
}
