/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.requests.BoxRequestsFolder: the
 * folder requests (info, items, create, rename/move), done on the local Box folder (see
 * BoxRequest).
 */
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.microsoft.cloudstandin.CloudStandIn;

import java.io.File;
import java.util.Arrays;

public class BoxRequestsFolder {

    public static class GetFolderInfo extends BoxRequest<BoxFolder> {
        private final String id;

        public GetFolderInfo(String id, BoxSession session) {
            super(session);
            this.id = id;
        }

        @Override
        public BoxFolder send() throws BoxException {
            File root = root();
            // The folder's JSON holds only type, id, name and parent, with none of the
            // item_collection of entries that Box's folder info carries.
            return new BoxFolder(json(root, locate(root, id, true)));
        }
    }

    public static class GetFolderItems extends BoxRequest<BoxIteratorItems> {
        private final String id;

        public GetFolderItems(String id, BoxSession session) {
            super(session);
            this.id = id;
        }

        @Override
        public BoxIteratorItems send() throws BoxException {
            File root = root();
            File[] children = locate(root, id, true).listFiles();
            JsonArray entries = new JsonArray();
            if (children != null) {
                Arrays.sort(children, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                for (File child : children) {
                    if (!CloudStandIn.isPartial(child)) {
                        entries.add(json(root, child));
                    }
                }
            }
            // All children come back in one page, with total_count equal to their number, while
            // Box pages folder items by limit and offset.
            return new BoxIteratorItems(new JsonObject().add("total_count", entries.size()).add("entries", entries));
        }
    }

    public static class CreateFolder extends BoxRequest<BoxFolder> {
        private final String parentId;
        private final String name;

        public CreateFolder(String parentId, String name, BoxSession session) {
            super(session);
            this.parentId = parentId;
            this.name = name;
        }

        @Override
        public BoxFolder send() throws BoxException {
            File root = root();
            File parent = locate(root, parentId, true);
            checkName(name);
            File folder = new File(parent, name);
            if (folder.exists() || !folder.mkdir()) {
                throw error(409, "item_name_in_use", "Item with the same name already exists");
            }
            return new BoxFolder(json(root, folder));
        }
    }

    public static class UpdateFolder extends BoxRequest<BoxFolder> {
        private final String id;
        private String name;
        private String parentId;

        public UpdateFolder(String id, BoxSession session) {
            super(session);
            this.id = id;
        }

        public UpdateFolder setName(String name) {
            this.name = name;
            return this;
        }

        public UpdateFolder setParentId(String parentId) {
            this.parentId = parentId;
            return this;
        }

        @Override
        public BoxFolder send() throws BoxException {
            File root = root();
            return new BoxFolder(json(root, update(root, locate(root, id, true), name, parentId)));
        }
    }
}
