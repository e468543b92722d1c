/*
 * Stand-in for the Google Drive API v3 client com.google.api.services.drive.Drive (served, but it
 * does nothing without Google's servers and sign-in). The signed-in user's Drive is the local
 * folder "google_drive" under the cloud stand-in root (see
 * com.microsoft.cloudstandin.CloudStandIn); nothing goes over a network. A file's id is its path
 * relative to that folder, the top folder is "root". files().list() understands the query terms
 * "'<id>' in parents", "name", "mimeType" (=, !=, contains) and "trashed", joined by "and". A
 * folder can't hold two entries of one name here, so creating a file over an existing name replaces
 * it and creating an existing folder returns it. A request for an id that is gone fails with HTTP
 * 404; one whose credential has no account, or a token Drive no longer issues, with
 * UserRecoverableAuthIOException; one while the device has no connected network with
 * UnknownHostException, as the client's does.
 */
package com.google.api.services.drive;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.drive.model.FileList;
import com.microsoft.cloudstandin.CloudStandIn;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class Drive {

    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private final HttpTransport transport;
    private final JsonFactory jsonFactory;
    private final HttpRequestInitializer httpRequestInitializer;

    private Drive(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
        this.transport = transport;
        this.jsonFactory = jsonFactory;
        this.httpRequestInitializer = httpRequestInitializer;
    }

    public Files files() {
        return new Files();
    }

    public static final class Builder {
        private final HttpTransport transport;
        private final JsonFactory jsonFactory;
        private final HttpRequestInitializer httpRequestInitializer;

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer) {
            this.transport = transport;
            this.jsonFactory = jsonFactory;
            this.httpRequestInitializer = httpRequestInitializer;
        }

        public Drive build() {
            return new Drive(transport, jsonFactory, httpRequestInitializer);
        }
    }

    /** The local folder standing for the signed-in user's Drive. */
    private java.io.File root() throws IOException {
        if (CloudStandIn.isOffline()) {
            throw new java.net.UnknownHostException("no network");
        }
        // The real client never inspects the credential itself; here the initializer must be a
        // GoogleAccountCredential with an account, holding the very token CloudStandIn.accessToken
        // gives now, so a credential whose account was selected before a new token was issued
        // fails.
        if (!(httpRequestInitializer instanceof GoogleAccountCredential)
                || ((GoogleAccountCredential) httpRequestInitializer).getSelectedAccountName() == null
                || !CloudStandIn.accessToken("google_drive").equals(((GoogleAccountCredential) httpRequestInitializer).getToken())) {
            throw new UserRecoverableAuthIOException("No signed-in Google account");
        }
        return CloudStandIn.serviceRoot("google_drive");
    }

    private static java.io.File locate(java.io.File root, String fileId) throws IOException {
        java.io.File file = "root".equals(fileId) ? root : fileId == null || fileId.isEmpty() ? null : CloudStandIn.resolve(root, fileId);
        if (file == null || !file.exists()) {
            throw error(404, "File not found: " + fileId);
        }
        return file;
    }

    /**
     * Every status but 404 gets the reason "Bad Request", 403 and 409 included, and the exception
     * is a plain HttpResponseException, where the real client throws GoogleJsonResponseException
     * carrying Drive's JSON error details.
     */
    private static HttpResponseException error(int status, String message) {
        return new HttpResponseException.Builder(status, status == 404 ? "Not Found" : "Bad Request", new HttpHeaders()).setMessage(message).build();
    }

    private static String idOf(java.io.File root, java.io.File file) {
        // Ids are paths, so unlike real Drive, whose ids stay fixed, a rename or move by Update
        // gives the entry a new id, and ids the caller holds for it or anything beneath it stop
        // resolving.
        return file.equals(root) ? "root" : CloudStandIn.relativePath(root, file);
    }

    private static com.google.api.services.drive.model.File model(java.io.File root, java.io.File file) throws IOException {
        com.google.api.services.drive.model.File model = new com.google.api.services.drive.model.File()
                .setId(idOf(root, file))
                .setName(file.equals(root) ? "My Drive" : file.getName());
        if (!file.equals(root)) {
            model.setParents(Collections.singletonList(idOf(root, file.getParentFile())));
        }
        if (file.isDirectory()) {
            model.setMimeType(FOLDER_MIME_TYPE);
        } else {
            // The mime type is guessed from the file name each time; unlike real Drive, the type
            // sent with a create is not stored, and appProperties are never kept or returned.
            String mimeType = URLConnection.guessContentTypeFromName(file.getName());
            if (mimeType == null && file.getName().toLowerCase().endsWith(".pdf")) {
                mimeType = "application/pdf";
            }
            model.setMimeType(mimeType != null ? mimeType : "application/octet-stream")
                    .setSize(file.length())
                    .setMd5Checksum(CloudStandIn.digest(file, "MD5"));
        }
        return model;
    }

    public class Files {

        public List list() {
            return new List();
        }

        public Create create(com.google.api.services.drive.model.File content) {
            return new Create(content, null);
        }

        public Create create(com.google.api.services.drive.model.File content, AbstractInputStreamContent mediaContent) {
            return new Create(content, mediaContent);
        }

        public Update update(String fileId, com.google.api.services.drive.model.File content) {
            return new Update(fileId, content, null);
        }

        public Update update(String fileId, com.google.api.services.drive.model.File content, AbstractInputStreamContent mediaContent) {
            return new Update(fileId, content, mediaContent);
        }

        public Get get(String fileId) {
            return new Get(fileId);
        }

        public class List {
            private String q;
            private String fields;

            public List setQ(String q) {
                this.q = q;
                return this;
            }

            public String getQ() {
                return q;
            }

            /** The stand-in returns every field whatever is asked. */
            public List setFields(String fields) {
                this.fields = fields;
                return this;
            }

            public FileList execute() throws IOException {
                java.io.File root = root();
                java.util.List<String[]> terms = parseQuery(q);
                java.util.List<java.io.File> candidates = new ArrayList<>();
                String parentId = null;
                for (String[] term : terms) {
                    if (term[0].equals("parents")) {
                        parentId = term[2];
                    }
                }
                if (parentId != null) {
                    java.io.File parent = "root".equals(parentId) ? root : CloudStandIn.resolve(root, parentId);
                    java.io.File[] children = parent == null ? null : parent.listFiles();
                    if (children != null) {
                        candidates.addAll(Arrays.asList(children));
                    }
                } else {
                    collect(root, candidates);
                }
                candidates.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
                java.util.List<com.google.api.services.drive.model.File> files = new ArrayList<>();
                for (java.io.File candidate : candidates) {
                    if (!CloudStandIn.isPartial(candidate) && matches(root, candidate, terms)) {
                        files.add(model(root, candidate));
                    }
                }
                return new FileList().setFiles(files);
            }

            private void collect(java.io.File folder, java.util.List<java.io.File> into) {
                java.io.File[] children = folder.listFiles();
                if (children != null) {
                    for (java.io.File child : children) {
                        into.add(child);
                        collect(child, into);
                    }
                }
            }

            private boolean matches(java.io.File root, java.io.File file, java.util.List<String[]> terms) {
                for (String[] term : terms) {
                    String field = term[0];
                    String op = term[1];
                    String value = term[2];
                    String actual;
                    switch (field) {
                        case "parents":
                            actual = idOf(root, file.getParentFile());
                            break;
                        case "name":
                            actual = file.getName();
                            break;
                        case "mimetype":
                            actual = file.isDirectory() ? FOLDER_MIME_TYPE : null;
                            if (actual == null) {
                                try {
                                    actual = model(root, file).getMimeType();
                                } catch (IOException e) {
                                    return false;
                                }
                            }
                            break;
                        default: // trashed: nothing is ever in the trash here
                            actual = "false";
                    }
                    boolean ok;
                    switch (op) {
                        case "=":
                        case "in":
                            ok = actual.equals(value);
                            break;
                        case "!=":
                            ok = !actual.equals(value);
                            break;
                        default: // contains
                            ok = actual.toLowerCase().contains(value.toLowerCase());
                    }
                    if (!ok) {
                        return false;
                    }
                }
                return true;
            }
        }

        public class Create {
            private final com.google.api.services.drive.model.File content;
            private final MediaHttpUploader uploader;
            private String fields;

            Create(com.google.api.services.drive.model.File content, AbstractInputStreamContent mediaContent) {
                this.content = content;
                this.uploader = mediaContent == null ? null : new MediaHttpUploader(mediaContent, transport, httpRequestInitializer);
            }

            /**
             * The value is ignored as in List, so the full metadata comes back, whereas real Drive
             * v3 returns only the requested fields.
             */
            public Create setFields(String fields) {
                this.fields = fields;
                return this;
            }

            /** The uploader of the media content, null for a metadata-only create. */
            public MediaHttpUploader getMediaHttpUploader() {
                return uploader;
            }

            public com.google.api.services.drive.model.File execute() throws IOException {
                java.io.File root = root();
                java.util.List<String> parents = content.getParents();
                java.io.File parent = locate(root, parents == null || parents.isEmpty() ? "root" : parents.get(0));
                if (!parent.isDirectory()) {
                    throw error(400, "Parent is not a folder: " + idOf(root, parent));
                }
                String name = content.getName() == null || content.getName().isEmpty() ? "Untitled" : content.getName();
                if (name.contains("/") || name.equals(".") || name.equals("..")) {
                    throw error(400, "Invalid name: " + name);
                }
                java.io.File target = new java.io.File(parent, name);
                if (FOLDER_MIME_TYPE.equals(content.getMimeType())) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw error(400, "Cannot create folder: " + name);
                    }
                } else if (target.isDirectory()) {
                    throw error(400, "A folder has this name: " + name);
                } else if (uploader != null) {
                    uploader.upload(target);
                } else {
                    CloudStandIn.copy(new java.io.ByteArrayInputStream(new byte[0]), target, 1, null);
                }
                return model(root, target);
            }
        }

        public class Update {
            private final String fileId;
            private final com.google.api.services.drive.model.File content;
            private final AbstractInputStreamContent mediaContent;
            private String addParents;
            private String removeParents;
            private String fields;

            Update(String fileId, com.google.api.services.drive.model.File content, AbstractInputStreamContent mediaContent) {
                this.fileId = fileId;
                this.content = content;
                this.mediaContent = mediaContent;
            }

            public Update setFields(String fields) {
                this.fields = fields;
                return this;
            }

            /** Comma-separated ids of the folders the file is to be put in (the first is used). */
            public Update setAddParents(String addParents) {
                this.addParents = addParents;
                return this;
            }

            /**
             * The value is kept but never read: the entry has one parent, which addParents
             * replaces whatever is listed here, whereas real Drive removes just the listed parents
             * and can leave a file in several.
             */
            public Update setRemoveParents(String removeParents) {
                this.removeParents = removeParents;
                return this;
            }

            public com.google.api.services.drive.model.File execute() throws IOException {
                java.io.File root = root();
                java.io.File file = locate(root, fileId);
                if (file.equals(root)) {
                    throw error(400, "The root folder can't be changed");
                }
                if (mediaContent != null) {
                    if (file.isDirectory()) {
                        throw error(400, "A folder has no content: " + fileId);
                    }
                    try (InputStream in = mediaContent.getInputStream()) {
                        CloudStandIn.copy(in, file, Integer.MAX_VALUE, null);
                    }
                }
                java.io.File parent = file.getParentFile();
                if (addParents != null && !addParents.isEmpty()) {
                    parent = locate(root, addParents.split(",")[0].trim());
                    if (!parent.isDirectory()) {
                        throw error(400, "Parent is not a folder: " + addParents);
                    }
                }
                String name = content != null && content.getName() != null ? content.getName() : file.getName();
                if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
                    throw error(400, "Invalid name: " + name);
                }
                java.io.File target = new java.io.File(parent, name);
                if (!target.equals(file)) {
                    if (target.exists()) {
                        // Real Drive lets a folder hold many entries of one name, so a rename or
                        // move onto a taken name succeeds there instead of failing with 409.
                        throw error(409, "This folder already holds an entry named " + name);
                    }
                    if (!CloudStandIn.move(file, target)) {
                        throw error(400, "Cannot move " + fileId);
                    }
                }
                return model(root, target);
            }
        }

        public class Get {
            private final String fileId;

            Get(String fileId) {
                this.fileId = fileId;
            }

            public InputStream executeMediaAsInputStream() throws IOException {
                java.io.File file = locate(root(), fileId);
                if (file.isDirectory()) {
                    throw error(403, "Only files with binary content can be downloaded: " + fileId);
                }
                return new FileInputStream(file);
            }
        }
    }

    /**
     * The terms of a Drive query, each {field, operator, value}; "'x' in parents" becomes
     * {"parents", "in", "x"}. Fields are lower case.
     */
    private static java.util.List<String[]> parseQuery(String q) throws IOException {
        java.util.List<String[]> terms = new ArrayList<>();
        if (q == null || q.trim().isEmpty()) {
            return terms;
        }
        java.util.List<String> tokens = new ArrayList<>();
        java.util.List<Boolean> quoted = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < q.length() && q.charAt(i) != '\'') {
                    if (q.charAt(i) == '\\' && i + 1 < q.length()) {
                        i++;
                    }
                    sb.append(q.charAt(i++));
                }
                if (i >= q.length()) {
                    throw error(400, "Invalid query: " + q);
                }
                i++;
                tokens.add(sb.toString());
                quoted.add(true);
            } else if (c == '=' || c == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=') {
                tokens.add(c == '=' ? "=" : "!=");
                quoted.add(false);
                i += c == '=' ? 1 : 2;
            } else {
                int start = i;
                while (i < q.length() && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_')) {
                    i++;
                }
                if (start == i) {
                    throw error(400, "Invalid query: " + q);
                }
                tokens.add(q.substring(start, i).toLowerCase());
                quoted.add(false);
            }
        }
        int t = 0;
        while (t < tokens.size()) {
            if (t + 2 >= tokens.size()) {
                throw error(400, "Invalid query: " + q);
            }
            if (quoted.get(t)) {
                if (!tokens.get(t + 1).equals("in") || !tokens.get(t + 2).equals("parents")) {
                    throw error(400, "Invalid query: " + q);
                }
                terms.add(new String[]{"parents", "in", tokens.get(t)});
            } else {
                String field = tokens.get(t);
                String op = tokens.get(t + 1);
                if (!(field.equals("name") || field.equals("mimetype") || field.equals("trashed"))
                        || !(op.equals("=") || op.equals("!=") || op.equals("contains"))) {
                    throw error(400, "Invalid query: " + q);
                }
                terms.add(new String[]{field, op, tokens.get(t + 2)});
            }
            t += 3;
            if (t < tokens.size()) {
                if (!tokens.get(t).equals("and")) {
                    throw error(400, "Invalid query: " + q);
                }
                t++;
            }
        }
        return terms;
    }
}
