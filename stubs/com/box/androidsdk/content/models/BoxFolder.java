/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.models.BoxFolder: a folder ("0" is
 * the root).
 */
package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;

public class BoxFolder extends BoxItem {

    private static final long serialVersionUID = 8020073615785970254L;

    public static final String TYPE = "folder";

    public BoxFolder() {
        super();
    }

    public BoxFolder(JsonObject jsonObject) {
        super(jsonObject);
    }
}
