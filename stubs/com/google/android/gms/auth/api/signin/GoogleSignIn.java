/*
 * Stand-in for play-services-auth's com.google.android.gms.auth.api.signin.GoogleSignIn (Google Play
 * services isn't on this host). Sign-in answers with a local account: a GoogleSignInAccount (the
 * real class, from play-services-base) made from an android.accounts.Account named by the account
 * picked in the device's account chooser, else the device's Google account, else the plain local
 * name "local@localhost". The signed-in account is kept for silent sign-in until signOut.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** Account type of Google accounts on a device. */
    static final String ACCOUNT_TYPE = "com.google";
    /** The account name used when the device has no Google account. */
    static final String LOCAL_ACCOUNT_NAME = "local@localhost";

    /** The application, for the device's accounts; set by the first client. */
    private static volatile Context applicationContext;
    /** The account name of the last sign-in, or null when signed out. */
    private static volatile String signedInAccountName;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        // Only the first caller's context is kept.
        if (applicationContext == null) {
            Context application = context.getApplicationContext();
            applicationContext = application != null ? application : context;
        }
        return new GoogleSignInClient(options);
    }

    /**
     * Answers the sign-in started with GoogleSignInClient.getSignInIntent(): the account picked in
     * the chooser (AccountManager.KEY_ACCOUNT_NAME), else the device's Google account, else the
     * local name. No result (the chooser was cancelled) fails with SIGN_IN_CANCELLED.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        // Any name is taken without Google checking it; the real sign-in returns an account Google
        // authenticated.
        String name = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null) {
            Account deviceAccount = deviceAccount();
            // The real class never falls back to a device or local account.
            name = deviceAccount != null ? deviceAccount.name : LOCAL_ACCOUNT_NAME;
        }
        return Tasks.forResult(signIn(name));
    }

    /** The device's first Google account, or null. */
    static Account deviceAccount() {
        if (applicationContext == null) {
            return null;
        }
        Account[] accounts = AccountManager.get(applicationContext).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    static GoogleSignInAccount signIn(String name) {
        signedInAccountName = name;
        return GoogleSignInAccount.fromAccount(new Account(name, ACCOUNT_TYPE));
    }

    static String signedInAccountName() {
        return signedInAccountName;
    }

    static void signOut() {
        signedInAccountName = null;
    }
}
