/*
 * Stand-in for google-api-client-android's
 * com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential (OAuth
 * tokens from Google Play services, which this host lacks): it names the signed-in account the
 * stand-in Drive works for, and the token it got when that account was selected (see
 * CloudStandIn.accessToken), and adds nothing to requests.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.microsoft.cloudstandin.CloudStandIn;

import java.util.ArrayList;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {

    private final Context context;
    private final Collection<String> scopes;
    private Account selectedAccount;
    private String token;

    private GoogleAccountCredential(Context context, Collection<String> scopes) {
        this.context = context;
        this.scopes = scopes;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        CloudStandIn.rememberContext(context);
        return new GoogleAccountCredential(context, new ArrayList<>(scopes));
    }

    public GoogleAccountCredential setSelectedAccount(Account selectedAccount) {
        this.selectedAccount = selectedAccount;
        token = selectedAccount == null ? null : CloudStandIn.accessToken("google_drive");
        return this;
    }

    public Account getSelectedAccount() {
        return selectedAccount;
    }

    public String getSelectedAccountName() {
        return selectedAccount == null ? null : selectedAccount.name;
    }

    public String getToken() {
        return token;
    }

    public Context getContext() {
        return context;
    }

    public Collection<String> getScopes() {
        return scopes;
    }

    /**
     * The real credential sets an Authorization bearer header here; this one leaves every request
     * as it is.
     */
    @Override
    public void initialize(HttpRequest request) {
    }
}
