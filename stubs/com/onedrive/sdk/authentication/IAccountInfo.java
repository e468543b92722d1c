/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.authentication.IAccountInfo (the SDK is not
 * served and OneDrive can't be reached from this host): the signed-in account.
 */
package com.onedrive.sdk.authentication;

public interface IAccountInfo {

    String getAccessToken();
}
