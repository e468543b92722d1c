/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.ItemCollectionRequestBuilder (the SDK
 * is not served and OneDrive can't be reached from this host): the children of a folder.
 */
package com.onedrive.sdk.extensions;

public class ItemCollectionRequestBuilder {

    private final OneDriveClient client;
    private final String parentId;

    ItemCollectionRequestBuilder(OneDriveClient client, String parentId) {
        this.client = client;
        this.parentId = parentId;
    }

    public ItemCollectionRequest buildRequest() {
        return new ItemCollectionRequest(client, parentId);
    }

    /** The child of this folder that id names (the app passes the child's name). */
    public ItemRequestBuilder byId(String id) {
        return new ItemRequestBuilder(client, "root".equals(parentId) ? id : parentId + "/" + id);
    }
}
