/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.models.BoxUser: the signed-in
 * user (the cloud stand-in's local account).
 */
package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;

public class BoxUser extends BoxJsonObject {

    private static final long serialVersionUID = -9176113409457879123L;

    public BoxUser() {
        super();
    }

    public BoxUser(JsonObject jsonObject) {
        super(jsonObject);
    }

    public String getId() {
        return getPropertyAsString("id");
    }

    public String getLogin() {
        return getPropertyAsString("login");
    }

    public String getName() {
        return getPropertyAsString("name");
    }
}
