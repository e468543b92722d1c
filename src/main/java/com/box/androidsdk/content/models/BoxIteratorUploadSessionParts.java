/*
 * Holds the uploaded parts of a chunked upload session as a BoxIterator, whose entries are built
 * with the creator that getObjectCreator returns.
 */
package com.box.androidsdk.content.models;

import com.eclipsesource.json.JsonObject;

/**
 * This class represents an iterator that contains uploaded chunks from a chunked upload session.
 */

public class BoxIteratorUploadSessionParts extends BoxIterator<BoxUploadSessionPart> {

    private static final long serialVersionUID = -4986339348447936122L;

    private transient BoxJsonObject.BoxJsonObjectCreator<BoxUploadSessionPart> partsCreator;

    public BoxIteratorUploadSessionParts() {
        super();
    }

    public BoxIteratorUploadSessionParts(JsonObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public BoxJsonObject.BoxJsonObjectCreator<BoxUploadSessionPart> getObjectCreator() {
        // The creator is built on first use and then reused; because the field is transient, it is
        // rebuilt after deserialization.
        if (this.partsCreator != null) {
            return partsCreator;
        } else {
            partsCreator = BoxJsonObject.getBoxJsonObjectCreator(BoxUploadSessionPart.class);
            return partsCreator;
        }
    }

}
