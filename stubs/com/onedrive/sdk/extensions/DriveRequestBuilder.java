/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.DriveRequestBuilder (the SDK is not
 * served and OneDrive can't be reached from this host): the drive of the signed-in user: its root
 * and its items by id.
 */
package com.onedrive.sdk.extensions;

public class DriveRequestBuilder {

    private final OneDriveClient client;

    DriveRequestBuilder(OneDriveClient client) {
        this.client = client;
    }

    public ItemRequestBuilder getRoot() {
        return new ItemRequestBuilder(client, "root");
    }

    public ItemRequestBuilder getItems(String id) {
        return new ItemRequestBuilder(client, id);
    }
}
