/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.ItemRequestBuilder (the SDK is not
 * served and OneDrive can't be reached from this host): the requests about one item.
 */
package com.onedrive.sdk.extensions;

public class ItemRequestBuilder {

    private final OneDriveClient client;
    private final String id;

    ItemRequestBuilder(OneDriveClient client, String id) {
        this.client = client;
        this.id = id;
    }

    public ItemRequest buildRequest() {
        return new ItemRequest(client, id);
    }

    public ItemCollectionRequestBuilder getChildren() {
        return new ItemCollectionRequestBuilder(client, id);
    }

    public ItemStreamRequestBuilder getContent() {
        return new ItemStreamRequestBuilder(client, id);
    }

    /**
     * Ignores the descriptor, which the SDK sends with the session request.
     */
    public CreateSessionRequestBuilder getCreateSession(ChunkedUploadSessionDescriptor item) {
        return new CreateSessionRequestBuilder(client, id);
    }
}
