/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.models.BoxUploadSessionPart: one
 * uploaded chunk of a chunked upload session (the stand-in uploads in one piece and makes none).
 */
package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;

public class BoxUploadSessionPart extends BoxJsonObject {

    private static final long serialVersionUID = 8245508786728427393L;

    public BoxUploadSessionPart() {
        super();
    }

    public BoxUploadSessionPart(JsonObject jsonObject) {
        super(jsonObject);
    }
}
