/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.ItemStreamRequestBuilder (the SDK is
 * not served and OneDrive can't be reached from this host): the content of a file.
 */
package com.onedrive.sdk.extensions;

public class ItemStreamRequestBuilder {

    private final OneDriveClient client;
    private final String id;

    ItemStreamRequestBuilder(OneDriveClient client, String id) {
        this.client = client;
        this.id = id;
    }

    public ItemStreamRequest buildRequest() {
        return new ItemStreamRequest(client, id);
    }
}
