/*
 * Stand-in for the Evernote SDK's com.evernote.client.android.EvernoteSession (the SDK is not
 * served and Evernote can't be reached from this host). authenticate() signs in the cloud
 * stand-in's local account at once (see com.microsoft.cloudstandin.CloudStandIn) and tells an
 * activity that implements EvernoteLoginFragment.ResultCallback; no login activity is started and
 * none is needed in the manifest. The sign-in is kept in the app's shared preferences, as the SDK
 * keeps its token. The notes live in the local folder "evernote" under the cloud stand-in root.
 */
package com.evernote.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.evernote.client.android.login.EvernoteLoginFragment;
import com.microsoft.cloudstandin.CloudStandIn;

public final class EvernoteSession {

    public static final int REQUEST_CODE_LOGIN = 14390;

    private static final String PREFERENCES = "evernote.standin";
    private static final String TOKEN_KEY = "auth_token";

    private static EvernoteSession instance;

    private final Context context;
    private final String consumerKey;
    private final String consumerSecret;
    private final EvernoteService evernoteService;
    private final boolean supportAppLinkedNotebooks;
    private String authToken;

    private EvernoteSession(Builder builder, String consumerKey, String consumerSecret) {
        this.context = builder.context.getApplicationContext() != null ? builder.context.getApplicationContext() : builder.context;
        // Key and secret are kept but never read; the SDK signs in with them through OAuth.
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.evernoteService = builder.evernoteService;
        this.supportAppLinkedNotebooks = builder.supportAppLinkedNotebooks;
        CloudStandIn.rememberContext(context);
        authToken = preferences().getString(TOKEN_KEY, null);
    }

    public static EvernoteSession getInstance() {
        return instance;
    }

    public boolean isLoggedIn() {
        return authToken != null && authToken.equals(CloudStandIn.accessToken("evernote"));
    }

    public String getAuthToken() {
        return authToken;
    }

    public EvernoteService getEvernoteService() {
        return evernoteService;
    }

    /** Signs in the local account and tells activity when it is an EvernoteLoginFragment.ResultCallback. */
    public void authenticate(Activity activity) {
        authToken = CloudStandIn.accessToken("evernote");
        preferences().edit().putString(TOKEN_KEY, authToken).apply();
        if (activity instanceof EvernoteLoginFragment.ResultCallback) {
            ((EvernoteLoginFragment.ResultCallback) activity).onLoginFinished(true);
        }
    }

    public boolean logOut() {
        boolean wasLoggedIn = isLoggedIn();
        authToken = null;
        preferences().edit().remove(TOKEN_KEY).apply();
        return wasLoggedIn;
    }

    public EvernoteClientFactory getEvernoteClientFactory() {
        return new EvernoteClientFactory(this);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public enum EvernoteService {
        PRODUCTION,
        SANDBOX
    }

    public static class Builder {
        private final Context context;
        private EvernoteService evernoteService = EvernoteService.SANDBOX;
        private boolean supportAppLinkedNotebooks;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setEvernoteService(EvernoteService evernoteService) {
            this.evernoteService = evernoteService;
            return this;
        }

        public Builder setSupportAppLinkedNotebooks(boolean supportAppLinkedNotebooks) {
            this.supportAppLinkedNotebooks = supportAppLinkedNotebooks;
            return this;
        }

        public EvernoteSession build(String consumerKey, String consumerSecret) {
            instance = new EvernoteSession(this, consumerKey, consumerSecret);
            return instance;
        }
    }
}
