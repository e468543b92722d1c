/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.NetworkIOException: a request that could
 * not reach Dropbox, as when the device has no network (see DbxClientV2.root()).
 */
package com.dropbox.core;

import java.io.IOException;

public class NetworkIOException extends DbxException {

    public NetworkIOException(IOException cause) {
        super(cause.getMessage());
        initCause(cause);
    }
}
