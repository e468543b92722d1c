/*
 * Stand-in for play-services-auth's com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
 * (Google Play services isn't on this host): the sign-in status codes, beside the common ones it
 * inherits from the real play-services-basement CommonStatusCodes (NETWORK_ERROR, SIGN_IN_REQUIRED...).
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class GoogleSignInStatusCodes extends CommonStatusCodes {

    public static final int SIGN_IN_FAILED = 12500;
    public static final int SIGN_IN_CANCELLED = 12501;
    public static final int SIGN_IN_CURRENTLY_IN_PROGRESS = 12502;

    private GoogleSignInStatusCodes() {
    }
}
