/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.android.Auth (OAuth through Dropbox's
 * AuthActivity, which can't reach Dropbox here): starting the authentication answers at once with
 * the local account (see com.microsoft.cloudstandin.CloudStandIn), so getOAuth2Token and getUid
 * return its token and id when the activity resumes. No manifest activity is needed.
 */
package com.dropbox.core.android;

import android.content.Context;

import com.microsoft.cloudstandin.CloudStandIn;

public class Auth {

    private static String token;
    private static String uid;

    /**
     * Ignores appKey, which the SDK's AuthActivity signs in with.
     */
    public static void startOAuth2Authentication(Context context, String appKey) {
        CloudStandIn.rememberContext(context);
        token = CloudStandIn.accessToken("dropbox");
        uid = "dbid:" + CloudStandIn.accountName();
    }

    /** The token of the last completed authentication, null when none was started. */
    public static String getOAuth2Token() {
        return token;
    }

    public static String getUid() {
        return uid;
    }
}
