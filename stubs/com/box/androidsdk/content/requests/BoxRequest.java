/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.requests.BoxRequest: a request of a
 * signed-in session, sent to the local folder "box" under the cloud stand-in root (see
 * com.microsoft.cloudstandin.CloudStandIn) instead of Box. An item's id is its path relative to
 * that folder, "0" is the root folder. Failures are BoxExceptions carrying Box's status and error
 * JSON: 401 unauthorized (no signed-in session, or a token Box didn't hand out or has revoked, see
 * CloudStandIn.accessToken), 404 not_found (e.g. a folder removed on disk),
 * 409 item_name_in_use, 400 bad_request; while the device has no connected network, a BoxException
 * without a response (status 0), as the SDK's for a network error.
 */
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.listeners.ProgressListener;
import com.box.androidsdk.content.models.BoxSession;
import com.eclipsesource.json.JsonObject;
import com.microsoft.cloudstandin.CloudStandIn;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public abstract class BoxRequest<T> {

    protected final BoxSession session;

    protected BoxRequest(BoxSession session) {
        this.session = session;
    }

    public abstract T send() throws BoxException;

    protected File root() throws BoxException {
        BoxAuthentication.BoxAuthenticationInfo info = session == null ? null : session.getAuthInfo();
        if (CloudStandIn.isOffline()) {
            throw new BoxException("Couldn't connect to the Box API due to a network error.", new IOException("no network"));
        }
        if (info == null || !CloudStandIn.accessToken("box").equals(info.accessToken())) {
            throw error(401, "unauthorized", "Unauthorized");
        }
        return CloudStandIn.serviceRoot("box");
    }

    protected static File locate(File root, String id, boolean folder) throws BoxException {
        File file = "0".equals(id) ? root : id == null || id.isEmpty() ? null : CloudStandIn.resolve(root, id);
        if (file == null || !file.exists() || file.isDirectory() != folder) {
            throw error(404, "not_found", "Not Found");
        }
        return file;
    }

    protected static BoxException error(int status, String code, String message) {
        JsonObject json = new JsonObject().add("type", "error").add("status", status).add("code", code).add("message", message);
        return new BoxException(message, status, json.toString());
    }

    protected static JsonObject json(File root, File file) throws BoxException {
        boolean isRoot = file.equals(root);
        JsonObject json = new JsonObject()
                .add("type", file.isDirectory() ? "folder" : "file")
                .add("id", isRoot ? "0" : CloudStandIn.relativePath(root, file))
                .add("name", isRoot ? "All Files" : file.getName());
        if (!isRoot) {
            File parent = file.getParentFile();
            json.add("parent", new JsonObject().add("type", "folder")
                    .add("id", parent.equals(root) ? "0" : CloudStandIn.relativePath(root, parent)));
        }
        if (file.isFile()) {
            try {
                json.add("sha1", CloudStandIn.digest(file, "SHA-1")).add("size", file.length());
            } catch (IOException e) {
                throw error(500, "internal_server_error", e.getMessage());
            }
        }
        return json;
    }

    /** Writes in to target, closing in, telling listener the bytes written so far. */
    protected static void write(InputStream in, File target, ProgressListener listener) throws BoxException {
        try (InputStream stream = in) {
            long total = stream.available();
            CloudStandIn.copy(stream, target, 64 * 1024, listener == null ? null : written -> listener.onProgressChanged(written, Math.max(total, written)));
        } catch (IOException e) {
            throw error(400, "upload_failed", e.getMessage());
        }
    }

    /** Renames item and/or moves it into the folder parentId (null: keep that part). */
    protected static File update(File root, File item, String name, String parentId) throws BoxException {
        if (item.equals(root)) {
            throw error(400, "bad_request", "The root folder can't be changed");
        }
        File parent = parentId == null ? item.getParentFile() : locate(root, parentId, true);
        String newName = name == null ? item.getName() : name;
        checkName(newName);
        File target = new File(parent, newName);
        if (target.equals(item)) {
            return item;
        }
        for (File p = parent; p != null; p = p.getParentFile()) {
            if (p.equals(item)) {
                throw error(400, "bad_request", "A folder can't be moved into itself");
            }
        }
        if (target.exists() || !CloudStandIn.move(item, target)) {
            throw error(409, "item_name_in_use", "Item with the same name already exists");
        }
        return target;
    }

    protected static void checkName(String name) throws BoxException {
        if (name == null || name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            throw error(400, "bad_request", "Invalid name: " + name);
        }
    }
}
