/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.Folder (the SDK is not served and
 * OneDrive can't be reached from this host): the folder facet of an item.
 */
package com.onedrive.sdk.extensions;

public class Folder {

    public Integer childCount;
}
