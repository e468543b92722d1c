/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.ItemReference (the SDK is not served
 * and OneDrive can't be reached from this host): a reference to an item, e.g. an item's parent
 * folder.
 */
package com.onedrive.sdk.extensions;

public class ItemReference {

    public String id;
    public String path;
}
