/*
 * Stand-in for the Evernote SDK's com.evernote.edam.type.Resource (the SDK is not served and
 * Evernote can't be reached from this host): an attachment of a note: data, MIME type and
 * attributes (file name).
 */
package com.evernote.edam.type;

/**
 * The real Resource also has width, height, recognition and alternateData.
 */
public class Resource {

    private String guid;
    private String noteGuid;
    private Data data;
    private String mime;
    private ResourceAttributes attributes;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getNoteGuid() {
        return noteGuid;
    }

    public void setNoteGuid(String noteGuid) {
        this.noteGuid = noteGuid;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public ResourceAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(ResourceAttributes attributes) {
        this.attributes = attributes;
    }
}
