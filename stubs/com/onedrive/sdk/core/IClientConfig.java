/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.core.IClientConfig (the SDK is not served and
 * OneDrive can't be reached from this host): the configuration a client is built from.
 */
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public interface IClientConfig {

    MSAAuthenticator getAuthenticator();
}
