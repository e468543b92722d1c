/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.http.OkHttp3Requestor: the OkHttp transport
 * (real OkHttp); the stand-in client sends nothing through it.
 */
package com.dropbox.core.http;

import okhttp3.OkHttpClient;

public class OkHttp3Requestor extends HttpRequestor {

    private final OkHttpClient client;

    public OkHttp3Requestor(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Lacks the SDK's default timeouts.
     */
    public static OkHttpClient defaultOkHttpClient() {
        return new OkHttpClient();
    }

    public OkHttpClient getClient() {
        return client;
    }
}
