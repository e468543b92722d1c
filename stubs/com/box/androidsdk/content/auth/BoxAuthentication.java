/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.auth.BoxAuthentication (OAuth with
 * Box, which can't be reached from this host): the listener and refresh-provider interfaces and the
 * authentication info of a session. Sign-in is BoxSession.authenticate, which answers with the
 * cloud stand-in's local account; no manifest activity is needed.
 */
package com.box.androidsdk.content.auth;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxJsonObject;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class BoxAuthentication {

    private static final BoxAuthentication INSTANCE = new BoxAuthentication();

    private AuthenticationRefreshProvider refreshProvider;

    public static BoxAuthentication getInstance() {
        return INSTANCE;
    }

    public void setRefreshProvider(AuthenticationRefreshProvider refreshProvider) {
        this.refreshProvider = refreshProvider;
    }

    public AuthenticationRefreshProvider getRefreshProvider() {
        return refreshProvider;
    }

    public interface AuthListener {
        void onRefreshed(BoxAuthenticationInfo info);

        void onAuthCreated(BoxAuthenticationInfo info);

        void onAuthFailure(BoxAuthenticationInfo info, Exception ex);

        void onLoggedOut(BoxAuthenticationInfo info, Exception ex);
    }

    public interface AuthenticationRefreshProvider {
        BoxAuthenticationInfo refreshAuthenticationInfo(BoxAuthenticationInfo info) throws BoxException;

        boolean launchAuthUi(String userId, BoxSession session);
    }

    /** A session's tokens and user. */
    public static class BoxAuthenticationInfo extends BoxJsonObject {

        private static final long serialVersionUID = 2878150977399126399L;

        public BoxAuthenticationInfo() {
            super();
        }

        public BoxAuthenticationInfo(JsonObject jsonObject) {
            super(jsonObject);
        }

        public String accessToken() {
            return getPropertyAsString("access_token");
        }

        public BoxUser getUser() {
            JsonValue user = toJsonObject().get("user");
            return user == null || !user.isObject() ? null : new BoxUser(user.asObject());
        }
    }
}
