/*
 * Stand-in for play-services-auth's com.google.android.gms.auth.api.signin.GoogleSignInClient
 * (Google Play services isn't on this host). getSignInIntent opens the device's account chooser
 * for Google accounts (GoogleSignIn.getSignedInAccountFromIntent reads its answer); silentSignIn
 * answers at once with the account the options name (setAccountName) or the one signed in last,
 * with the scopes the options request, and fails with SIGN_IN_REQUIRED when there is none.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Account named = options.getAccount();
        return AccountManager.newChooseAccountIntent(named, null, new String[] {GoogleSignIn.ACCOUNT_TYPE},
                null, null, null, null);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        Account named = options.getAccount();
        String name = named != null ? named.name : GoogleSignIn.signedInAccountName();
        if (name == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(GoogleSignIn.signIn(name).requestExtraScopes(options.getScopeArray()));
    }

    public Task<Void> signOut() {
        GoogleSignIn.signOut();
        return Tasks.forResult(null);
    }
}
