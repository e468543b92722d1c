/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.ItemRequest (the SDK is not served
 * and OneDrive can't be reached from this host): get, update (rename and/or move by
 * parentReference.id) and delete an item.
 */
package com.onedrive.sdk.extensions;

import com.microsoft.cloudstandin.CloudStandIn;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;

/**
 * Acts on the local file or folder that an id names, after client.check(): get describes it,
 * update renames it and, when parentReference.id is set, moves it under that folder, and delete
 * removes it with its contents; the root can be neither updated nor deleted.
 */
public class ItemRequest {

    private final OneDriveClient client;
    private final String id;

    ItemRequest(OneDriveClient client, String id) {
        this.client = client;
        this.id = id;
    }

    public Item get() throws ClientException {
        client.check();
        return OneDriveClient.item(OneDriveClient.locate(id));
    }

    public void get(ICallback<Item> callback) {
        Item result;
        try {
            result = get();
        } catch (ClientException e) {
            callback.failure(e);
            return;
        }
        callback.success(result);
    }

    public Item update(Item sourceItem) throws ClientException {
        client.check();
        java.io.File file = OneDriveClient.locate(id);
        if (file.equals(OneDriveClient.root())) {
            throw OneDriveClient.error(OneDriveErrorCodes.NotAllowed, "The root can't be changed");
        }
        java.io.File parent = file.getParentFile();
        if (sourceItem.parentReference != null && sourceItem.parentReference.id != null) {
            parent = OneDriveClient.locate(sourceItem.parentReference.id);
            if (!parent.isDirectory()) {
                throw OneDriveClient.error(OneDriveErrorCodes.InvalidRequest, "Parent is not a folder");
            }
            for (java.io.File p = parent; p != null; p = p.getParentFile()) {
                if (p.equals(file)) {
                    throw OneDriveClient.error(OneDriveErrorCodes.InvalidRequest, "A folder can't be moved into itself");
                }
            }
        }
        String name = sourceItem.name != null ? sourceItem.name : file.getName();
        OneDriveClient.checkName(name);
        java.io.File target = new java.io.File(parent, name);
        if (!target.equals(file) && (target.exists() || !CloudStandIn.move(file, target))) {
            throw OneDriveClient.error(OneDriveErrorCodes.NameAlreadyExists, "An item named " + name + " already exists");
        }
        return OneDriveClient.item(target);
    }

    public void update(Item sourceItem, ICallback<Item> callback) {
        Item result;
        try {
            result = update(sourceItem);
        } catch (ClientException e) {
            callback.failure(e);
            return;
        }
        callback.success(result);
    }

    public void delete() throws ClientException {
        client.check();
        java.io.File file = OneDriveClient.locate(id);
        if (file.equals(OneDriveClient.root())) {
            throw OneDriveClient.error(OneDriveErrorCodes.NotAllowed, "The root can't be deleted");
        }
        CloudStandIn.deleteRecursively(file);
    }

    public void delete(ICallback<Void> callback) {
        try {
            delete();
        } catch (ClientException e) {
            callback.failure(e);
            return;
        }
        callback.success(null);
    }
}
