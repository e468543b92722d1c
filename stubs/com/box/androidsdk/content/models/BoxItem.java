/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.models.BoxItem: a file or folder
 * with its id, type and name.
 */
package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;

public abstract class BoxItem extends BoxJsonObject {

    private static final long serialVersionUID = 4876182952337609430L;

    public static final String FIELD_ID = "id";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_NAME = "name";

    public BoxItem() {
        super();
    }

    public BoxItem(JsonObject jsonObject) {
        super(jsonObject);
    }

    public String getId() {
        return getPropertyAsString(FIELD_ID);
    }

    public String getType() {
        return getPropertyAsString(FIELD_TYPE);
    }

    public String getName() {
        return getPropertyAsString(FIELD_NAME);
    }
}
