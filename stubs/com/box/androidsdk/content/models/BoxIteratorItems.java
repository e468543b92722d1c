/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.models.BoxIteratorItems: the items
 * of a folder, each a BoxFile or a BoxFolder by its "type".
 */
package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;

public class BoxIteratorItems extends BoxIterator<BoxItem> {

    private static final long serialVersionUID = 3180217306618651474L;

    public BoxIteratorItems() {
        super();
    }

    public BoxIteratorItems(JsonObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected BoxJsonObject.BoxJsonObjectCreator<BoxItem> getObjectCreator() {
        return jsonObject -> BoxFolder.TYPE.equals(jsonObject.getString(BoxItem.FIELD_TYPE, null))
                ? new BoxFolder(jsonObject) : new BoxFile(jsonObject);
    }
}
