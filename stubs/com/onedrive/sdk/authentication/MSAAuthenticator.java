/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.authentication.MSAAuthenticator (the SDK is not
 * served and OneDrive can't be reached from this host): the Microsoft account sign-in the app
 * configures with its client id and scopes. The stand-in's
 * OneDriveClient.Builder.loginAndBuildClient signs in the cloud stand-in's local account without
 * asking it; its own login methods answer with that account too.
 */
package com.onedrive.sdk.authentication;

import com.microsoft.cloudstandin.CloudStandIn;
import com.onedrive.sdk.concurrency.ICallback;

public abstract class MSAAuthenticator {

    public abstract String getClientId();

    public abstract String[] getScopes();

    public IAccountInfo login(String emailAddressHint) {
        final String token = CloudStandIn.accessToken("onedrive");
        return () -> token;
    }

    public void login(String emailAddressHint, ICallback<IAccountInfo> loginCallback) {
        loginCallback.success(login(emailAddressHint));
    }
}
