/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.CreateSessionRequestBuilder (the SDK
 * is not served and OneDrive can't be reached from this host): the upload session of an item.
 */
package com.onedrive.sdk.extensions;

public class CreateSessionRequestBuilder {

    private final OneDriveClient client;
    private final String id;

    CreateSessionRequestBuilder(OneDriveClient client, String id) {
        this.client = client;
        this.id = id;
    }

    public CreateSessionRequest buildRequest() {
        return new CreateSessionRequest(client, id);
    }
}
