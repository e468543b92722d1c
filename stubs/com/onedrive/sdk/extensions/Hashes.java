/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.Hashes (the SDK is not served and
 * OneDrive can't be reached from this host): a file's hashes (SHA-1 as upper-case hex).
 */
package com.onedrive.sdk.extensions;

public class Hashes {

    public String sha1Hash;
}
