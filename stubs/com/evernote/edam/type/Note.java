/*
 * Stand-in for the Evernote SDK's com.evernote.edam.type.Note (the SDK is not served and Evernote
 * can't be reached from this host): a note: title, ENML content, notebook and resources
 * (attachments).
 */
package com.evernote.edam.type;

import java.util.List;

/**
 * Only some of the real Note's fields; it also has tagGuids, attributes and active.
 */
public class Note {

    private String guid;
    private String title;
    private String content;
    private String notebookGuid;
    private List<Resource> resources;
    private long created;
    private long updated;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNotebookGuid() {
        return notebookGuid;
    }

    public void setNotebookGuid(String notebookGuid) {
        this.notebookGuid = notebookGuid;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }
}
