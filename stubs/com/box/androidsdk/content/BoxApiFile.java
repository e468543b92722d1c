/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.BoxApiFile: the file requests of a
 * session, done on the local Box folder (see com.box.androidsdk.content.requests.BoxRequest).
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequestsFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BoxApiFile {

    private final BoxSession session;

    public BoxApiFile(BoxSession session) {
        this.session = session;
    }

    /**
     * Unlike the Box SDK, which gives each request the Box API URL it calls, this stub builds
     * every request from ids and the session alone.
     */
    public BoxRequestsFile.UploadFile getUploadRequest(InputStream fileInputStream, String fileName, String destinationFolderId) {
        return new BoxRequestsFile.UploadFile(fileInputStream, fileName, destinationFolderId, session);
    }

    public BoxRequestsFile.UploadNewVersion getUploadNewVersionRequest(InputStream fileInputStream, String destinationFileId) {
        return new BoxRequestsFile.UploadNewVersion(fileInputStream, destinationFileId, session);
    }

    public BoxRequestsFile.DeleteFile getDeleteRequest(String id) {
        return new BoxRequestsFile.DeleteFile(id, session);
    }

    public BoxRequestsFile.DownloadFile getDownloadRequest(File target, String fileId) throws IOException {
        return new BoxRequestsFile.DownloadFile(fileId, target, session);
    }

    public BoxRequestsFile.UpdateFile getRenameRequest(String id, String newName) {
        return new BoxRequestsFile.UpdateFile(id, session).setName(newName);
    }

    public BoxRequestsFile.UpdateFile getMoveRequest(String id, String parentId) {
        return new BoxRequestsFile.UpdateFile(id, session).setParentId(parentId);
    }

    public BoxRequestsFile.RestoreTrashedFile getRestoreTrashedFileRequest(String id) {
        return new BoxRequestsFile.RestoreTrashedFile(id, session);
    }
}
