/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.models.BoxSession: a user's
 * session. authenticate() answers at once with the cloud stand-in's local account (see
 * com.microsoft.cloudstandin.CloudStandIn), and a session made for that account's user id is
 * signed in; requests then work on the local folder "box" under the cloud stand-in root.
 */
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.eclipsesource.json.JsonObject;
import com.microsoft.cloudstandin.CloudStandIn;

public class BoxSession {

    private final Context context;
    private String userId;
    private BoxAuthentication.BoxAuthenticationInfo authInfo;
    private BoxAuthentication.AuthListener sessionAuthListener;

    /** A session for the user to sign in. */
    public BoxSession(Context context) {
        this(context, null);
    }

    /** The session of a user who signed in before, signed in when it is the local account. */
    public BoxSession(Context context, String userId) {
        this.context = context;
        CloudStandIn.rememberContext(context);
        this.userId = userId;
        if (userId != null && userId.equals(localUserId())) {
            authInfo = localAuthInfo();
        }
    }

    public BoxAuthentication.BoxAuthenticationInfo getAuthInfo() {
        return authInfo;
    }

    public String getUserId() {
        return userId;
    }

    public BoxUser getUser() {
        return authInfo == null ? null : authInfo.getUser();
    }

    public Context getApplicationContext() {
        return context == null ? null : context.getApplicationContext();
    }

    public void setSessionAuthListener(BoxAuthentication.AuthListener listener) {
        this.sessionAuthListener = listener;
    }

    /** Signs in with the local account and tells the session's listener. */
    public void authenticate(Context context) {
        CloudStandIn.rememberContext(context);
        userId = localUserId();
        authInfo = localAuthInfo();
        if (sessionAuthListener != null) {
            sessionAuthListener.onAuthCreated(authInfo);
        }
    }

    /**
     * Box hands out the user id; here it is the account name's hash with the sign bit cleared, so
     * one account always gets the same non-negative id.
     */
    private static String localUserId() {
        return String.valueOf(CloudStandIn.accountName().hashCode() & 0x7fffffff);
    }

    private static BoxAuthentication.BoxAuthenticationInfo localAuthInfo() {
        String name = CloudStandIn.accountName();
        JsonObject user = new JsonObject().add("type", "user").add("id", localUserId()).add("login", name).add("name", name);
        return new BoxAuthentication.BoxAuthenticationInfo(new JsonObject()
                .add("access_token", CloudStandIn.accessToken("box")).add("user", user));
    }
}
