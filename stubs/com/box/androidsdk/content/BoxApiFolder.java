/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.BoxApiFolder: the folder requests
 * of a session, done on the local Box folder ("0" is the root folder).
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFolder;

public class BoxApiFolder {

    private final BoxSession session;

    public BoxApiFolder(BoxSession session) {
        this.session = session;
    }

    public BoxRequestsFolder.GetFolderInfo getInfoRequest(String id) {
        return new BoxRequestsFolder.GetFolderInfo(id, session);
    }

    public BoxRequestsFolder.GetFolderItems getItemsRequest(String id) {
        return new BoxRequestsFolder.GetFolderItems(id, session);
    }

    public BoxRequestsFolder.CreateFolder getCreateRequest(String parentId, String name) {
        return new BoxRequestsFolder.CreateFolder(parentId, name, session);
    }

    public BoxRequestsFolder.UpdateFolder getRenameRequest(String id, String newName) {
        return new BoxRequestsFolder.UpdateFolder(id, session).setName(newName);
    }

    public BoxRequestsFolder.UpdateFolder getMoveRequest(String id, String parentId) {
        return new BoxRequestsFolder.UpdateFolder(id, session).setParentId(parentId);
    }
}
