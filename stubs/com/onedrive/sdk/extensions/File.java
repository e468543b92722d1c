/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.File (the SDK is not served and
 * OneDrive can't be reached from this host): the file facet of an item.
 */
package com.onedrive.sdk.extensions;

public class File {

    public String mimeType;
    public Hashes hashes;
}
