/*
 * Stand-in for the OneDrive SDK's com.onedrive.sdk.extensions.OneDriveClient (the SDK is not served
 * and OneDrive can't be reached from this host): a signed-in client. loginAndBuildClient answers at
 * once with the cloud stand-in's local account (see com.microsoft.cloudstandin.CloudStandIn); no
 * sign-in activity is needed. The drive is the local folder "onedrive" under the cloud stand-in
 * root: an item's id is its path relative to that folder, "root" is the top folder, and a request
 * for an id that is gone fails with ItemNotFound. The client keeps the token it signed in with; see
 * check() for the requests it refuses. Callbacks are answered on the calling thread.
 */
package com.onedrive.sdk.extensions;

import android.app.Activity;

import com.microsoft.cloudstandin.CloudStandIn;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.core.OneDriveErrorCodes;

import java.io.IOException;
import java.util.Locale;

public class OneDriveClient implements IOneDriveClient {

    private final IClientConfig config;
    private final String accessToken;

    private OneDriveClient(IClientConfig config, String accessToken) {
        this.config = config;
        this.accessToken = accessToken;
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(this);
    }

    /**
     * What each request checks first: without a connected network it fails as the SDK's does,
     * with GeneralException; with a token OneDrive no longer issues, with Unauthenticated.
     */
    void check() throws ClientException {
        if (CloudStandIn.isOffline()) {
            throw new ClientException("Error during http request", new IOException("no network"), OneDriveErrorCodes.GeneralException);
        }
        if (!CloudStandIn.accessToken("onedrive").equals(accessToken)) {
            throw error(OneDriveErrorCodes.Unauthenticated, "Unauthenticated");
        }
    }

    public static class Builder {
        private IClientConfig config;

        public Builder fromConfig(IClientConfig config) {
            this.config = config;
            return this;
        }

        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> loginCallback) {
            CloudStandIn.rememberContext(activity);
            loginCallback.success(new OneDriveClient(config, CloudStandIn.accessToken("onedrive")));
        }
    }

    static java.io.File root() {
        return CloudStandIn.serviceRoot("onedrive");
    }

    /** The local file an id names, which may not exist yet; null for an invalid id. */
    static java.io.File fileOf(String id) {
        if ("root".equals(id)) {
            return root();
        }
        return id == null || id.isEmpty() ? null : CloudStandIn.resolve(root(), id);
    }

    static java.io.File locate(String id) {
        java.io.File file = fileOf(id);
        if (file == null || !file.exists()) {
            throw error(OneDriveErrorCodes.ItemNotFound, "Item does not exist: " + id);
        }
        return file;
    }

    static String idOf(java.io.File file) {
        java.io.File root = root();
        return file.equals(root) ? "root" : CloudStandIn.relativePath(root, file);
    }

    static ClientException error(OneDriveErrorCodes code, String message) {
        return new ClientException(message, null, code);
    }

    /**
     * Only id, name, parentReference, size and the folder or file facet are filled; OneDrive's
     * items also carry dates, eTag and more.
     */
    static Item item(java.io.File file) {
        java.io.File root = root();
        Item item = new Item();
        item.id = idOf(file);
        item.name = file.equals(root) ? "root" : file.getName();
        if (!file.equals(root)) {
            item.parentReference = new ItemReference();
            item.parentReference.id = idOf(file.getParentFile());
            String parentPath = CloudStandIn.relativePath(root, file.getParentFile());
            item.parentReference.path = "/drive/root:" + (parentPath.isEmpty() ? "" : "/" + parentPath);
        }
        if (file.isDirectory()) {
            String[] children = file.list();
            item.folder = new Folder();
            item.folder.childCount = children == null ? 0 : children.length;
        } else {
            item.size = file.length();
            item.file = new File();
            item.file.hashes = new Hashes();
            try {
                item.file.hashes.sha1Hash = CloudStandIn.digest(file, "SHA-1").toUpperCase(Locale.ROOT);
            } catch (IOException e) {
                throw new ClientException(e.getMessage(), e, OneDriveErrorCodes.GeneralException);
            }
        }
        return item;
    }

    static void checkName(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            throw error(OneDriveErrorCodes.InvalidRequest, "Invalid name: " + name);
        }
    }
}
