/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.DriveRequestBuilder (the SDK is not
 * served and OneDrive can't be reached from this host): the drive of the signed-in user: its root
 * and its items by id.
 */
package com.onedrive.sdk.extensions;

public class DriveRequestBuilder {

    public ItemRequestBuilder getRoot() {
        return new ItemRequestBuilder("root");
    }

    public ItemRequestBuilder getItems(String id) {
        return new ItemRequestBuilder(id);
    }
}
