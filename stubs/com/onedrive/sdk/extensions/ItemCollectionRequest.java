/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.ItemCollectionRequest (the SDK is not
 * served and OneDrive can't be reached from this host): list the children of a folder, or create
 * one (a folder when the item has a folder facet).
 */
package com.onedrive.sdk.extensions;

import com.microsoft.cloudstandin.CloudStandIn;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists or adds to the local folder that parentId names, after client.check(): get sorts the
 * children case-insensitively by name, leaves out files CloudStandIn marks partial and returns
 * them all in one page, and post makes an empty file, or a folder for an item with a folder facet.
 */
public class ItemCollectionRequest {

    private final OneDriveClient client;
    private final String parentId;

    ItemCollectionRequest(OneDriveClient client, String parentId) {
        this.client = client;
        this.parentId = parentId;
    }

    public IItemCollectionPage get() throws ClientException {
        client.check();
        java.io.File folder = OneDriveClient.locate(parentId);
        java.io.File[] children = folder.listFiles();
        if (children == null) {
            throw OneDriveClient.error(OneDriveErrorCodes.InvalidRequest, "Not a folder: " + parentId);
        }
        Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        final List<Item> page = new ArrayList<>();
        for (java.io.File child : children) {
            if (!CloudStandIn.isPartial(child)) {
                page.add(OneDriveClient.item(child));
            }
        }
        return () -> page;
    }

    public void get(ICallback<IItemCollectionPage> callback) {
        IItemCollectionPage result;
        try {
            result = get();
        } catch (ClientException e) {
            callback.failure(e);
            return;
        }
        callback.success(result);
    }

    public Item post(Item newItem) throws ClientException {
        client.check();
        java.io.File folder = OneDriveClient.locate(parentId);
        if (!folder.isDirectory()) {
            throw OneDriveClient.error(OneDriveErrorCodes.InvalidRequest, "Not a folder: " + parentId);
        }
        OneDriveClient.checkName(newItem.name);
        java.io.File target = new java.io.File(folder, newItem.name);
        if (target.exists()) {
            throw OneDriveClient.error(OneDriveErrorCodes.NameAlreadyExists, "An item named " + newItem.name + " already exists");
        }
        try {
            if (newItem.folder != null) {
                if (!target.mkdir()) {
                    throw new IOException("cannot create " + newItem.name);
                }
            } else {
                CloudStandIn.copy(new ByteArrayInputStream(new byte[0]), target, 1, null);
            }
        } catch (IOException e) {
            throw new ClientException(e.getMessage(), e, OneDriveErrorCodes.GeneralException);
        }
        return OneDriveClient.item(target);
    }

    public void post(Item newItem, ICallback<Item> callback) {
        Item result;
        try {
            result = post(newItem);
        } catch (ClientException e) {
            callback.failure(e);
            return;
        }
        callback.success(result);
    }
}
