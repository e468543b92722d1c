/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.core.DefaultClientConfig (the SDK is not served
 * and OneDrive can't be reached from this host): a configuration holding the app's authenticator.
 */
package com.onedrive.sdk.core;

import com.onedrive.sdk.authentication.MSAAuthenticator;

public class DefaultClientConfig implements IClientConfig {

    private final MSAAuthenticator authenticator;

    private DefaultClientConfig(MSAAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    public static IClientConfig createWithAuthenticator(MSAAuthenticator authenticator) {
        return new DefaultClientConfig(authenticator);
    }

    @Override
    public MSAAuthenticator getAuthenticator() {
        return authenticator;
    }
}
