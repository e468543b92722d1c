/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.v2.DbxClientV2 (served, but it does nothing
 * without Dropbox's servers and sign-in). The user's Dropbox is the local folder "dropbox" under
 * the cloud stand-in root (see com.microsoft.cloudstandin.CloudStandIn); a request with a token
 * other than the signed-in local account's fails with InvalidAccessTokenException, and any request
 * while the device has no connected network with NetworkIOException.
 */
package com.dropbox.core.v2;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.users.DbxUserUsersRequests;
import com.microsoft.cloudstandin.CloudStandIn;

import java.io.File;
import java.io.IOException;

public class DbxClientV2 {

    private final DbxRequestConfig requestConfig;
    private final String accessToken;

    public DbxClientV2(DbxRequestConfig requestConfig, String accessToken) {
        this.requestConfig = requestConfig;
        this.accessToken = accessToken;
    }

    public DbxRequestConfig getRequestConfig() {
        return requestConfig;
    }

    public DbxUserFilesRequests files() {
        return new DbxUserFilesRequests(this);
    }

    public DbxUserUsersRequests users() {
        return new DbxUserUsersRequests(this);
    }

    /**
     * The local folder standing for the user's Dropbox, once the token is checked. Without a
     * connected network the request fails as the SDK's does, with a NetworkIOException.
     */
    public File root() throws DbxException {
        if (CloudStandIn.isOffline()) {
            throw new NetworkIOException(new IOException("no network"));
        }
        if (accessToken == null || !accessToken.equals(CloudStandIn.accessToken("dropbox"))) {
            throw new InvalidAccessTokenException(null, "invalid_access_token");
        }
        return CloudStandIn.serviceRoot("dropbox");
    }
}
