/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.models.BoxError: Box's error JSON,
 * e.g. {"type":"error","status":409,"code":"item_name_in_use","message":"Item with the same name
 * already exists"}.
 */
package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;

public class BoxError extends BoxJsonObject {

    private static final long serialVersionUID = 1626798809346520004L;

    public static final String FIELD_STATUS = "status";
    public static final String FIELD_CODE = "code";
    public static final String FIELD_MESSAGE = "message";

    public BoxError() {
        super();
    }

    public BoxError(JsonObject jsonObject) {
        super(jsonObject);
    }

    public Long getStatus() {
        return getPropertyAsLong(FIELD_STATUS);
    }

    public String getCode() {
        return getPropertyAsString(FIELD_CODE);
    }
}
