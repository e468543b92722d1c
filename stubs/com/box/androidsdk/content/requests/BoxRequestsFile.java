/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.requests.BoxRequestsFile: the file
 * requests (upload, new version, rename/move, delete, download, restore), done on the local Box
 * folder (see BoxRequest).
 */
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxDownload;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxVoid;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BoxRequestsFile {

    public static class UploadFile extends BoxRequest<BoxFile> {
        private final InputStream fileInputStream;
        private final String fileName;
        private final String destinationFolderId;
        private ProgressListener progressListener;

        public UploadFile(InputStream fileInputStream, String fileName, String destinationFolderId, BoxSession session) {
            super(session);
            this.fileInputStream = fileInputStream;
            this.fileName = fileName;
            this.destinationFolderId = destinationFolderId;
        }

        public UploadFile setProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        @Override
        public BoxFile send() throws BoxException {
            File root = root();
            File folder = locate(root, destinationFolderId, true);
            checkName(fileName);
            File target = new File(folder, fileName);
            if (target.exists()) {
                throw error(409, "item_name_in_use", "Item with the same name already exists");
            }
            write(fileInputStream, target, progressListener);
            return new BoxFile(json(root, target));
        }
    }

    public static class UploadNewVersion extends BoxRequest<BoxFile> {
        private final InputStream fileInputStream;
        private final String destinationFileId;

        public UploadNewVersion(InputStream fileInputStream, String destinationFileId, BoxSession session) {
            super(session);
            this.fileInputStream = fileInputStream;
            this.destinationFileId = destinationFileId;
        }

        @Override
        public BoxFile send() throws BoxException {
            File root = root();
            // The file is overwritten in place, and no progress is reported. Box keeps the earlier
            // content as a prior version of the file.
            File target = locate(root, destinationFileId, false);
            write(fileInputStream, target, null);
            return new BoxFile(json(root, target));
        }
    }

    public static class UpdateFile extends BoxRequest<BoxFile> {
        private final String id;
        private String name;
        private String parentId;

        public UpdateFile(String id, BoxSession session) {
            super(session);
            this.id = id;
        }

        public UpdateFile setName(String name) {
            this.name = name;
            return this;
        }

        public UpdateFile setParentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        @Override
        public BoxFile send() throws BoxException {
            File root = root();
            return new BoxFile(json(root, update(root, locate(root, id, false), name, parentId)));
        }
    }

    public static class DeleteFile extends BoxRequest<BoxVoid> {
        private final String id;

        public DeleteFile(String id, BoxSession session) {
            super(session);
            this.id = id;
        }

        @Override
        public BoxVoid send() throws BoxException {
            File file = locate(root(), id, false);
            if (!file.delete()) {
                throw error(500, "internal_server_error", "Can't delete " + id);
            }
            return new BoxVoid();
        }
    }

    public static class DownloadFile extends BoxRequest<BoxDownload> {
        private final String id;
        private final File target;

        public DownloadFile(String id, File target, BoxSession session) {
            super(session);
            this.id = id;
            this.target = target;
        }

        @Override
        public BoxDownload send() throws BoxException {
            File file = locate(root(), id, false);
            try (InputStream in = new FileInputStream(file)) {
                com.microsoft.cloudstandin.CloudStandIn.copy(in, target, Integer.MAX_VALUE, null);
            } catch (IOException e) {
                throw new BoxException(e.getMessage());
            }
            return new BoxDownload(target);
        }
    }

    /** Box keeps deleted files in its trash; the stand-in deletes for good, so only a present file "restores". */
    public static class RestoreTrashedFile extends BoxRequest<BoxFile> {
        private final String id;

        public RestoreTrashedFile(String id, BoxSession session) {
            super(session);
            this.id = id;
        }

        @Override
        public BoxFile send() throws BoxException {
            File root = root();
            return new BoxFile(json(root, locate(root, id, false)));
        }
    }
}
