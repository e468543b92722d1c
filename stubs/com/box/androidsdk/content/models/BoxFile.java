/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.models.BoxFile: a file, with its
 * SHA-1 and size.
 */
package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;

public class BoxFile extends BoxItem {

    private static final long serialVersionUID = -4732748896882484735L;

    public static final String TYPE = "file";
    public static final String FIELD_SHA1 = "sha1";
    public static final String FIELD_SIZE = "size";

    public BoxFile() {
        super();
    }

    public BoxFile(JsonObject jsonObject) {
        super(jsonObject);
    }

    public String getSha1() {
        return getPropertyAsString(FIELD_SHA1);
    }

    public Long getSize() {
        return getPropertyAsLong(FIELD_SIZE);
    }
}
