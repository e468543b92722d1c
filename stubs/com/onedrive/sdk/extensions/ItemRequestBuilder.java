/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.ItemRequestBuilder (the SDK is not
 * served and OneDrive can't be reached from this host): the requests about one item.
 */
package com.onedrive.sdk.extensions;

public class ItemRequestBuilder {

    private final String id;

    ItemRequestBuilder(String id) {
        this.id = id;
    }

    public ItemRequest buildRequest() {
        return new ItemRequest(id);
    }

    public ItemCollectionRequestBuilder getChildren() {
        return new ItemCollectionRequestBuilder(id);
    }

    public ItemStreamRequestBuilder getContent() {
        return new ItemStreamRequestBuilder(id);
    }

    public CreateSessionRequestBuilder getCreateSession(ChunkedUploadSessionDescriptor item) {
        return new CreateSessionRequestBuilder(id);
    }
}
