/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.DbxRequestConfig: the client identifier and
 * the HTTP requestor of a client (the stand-in sends no request with it).
 */
package com.dropbox.core;

import com.dropbox.core.http.HttpRequestor;

public class DbxRequestConfig {

    private final String clientIdentifier;
    private final HttpRequestor httpRequestor;

    private DbxRequestConfig(String clientIdentifier, HttpRequestor httpRequestor) {
        this.clientIdentifier = clientIdentifier;
        this.httpRequestor = httpRequestor;
    }

    public static Builder newBuilder(String clientIdentifier) {
        return new Builder(clientIdentifier);
    }

    public String getClientIdentifier() {
        return clientIdentifier;
    }

    public HttpRequestor getHttpRequestor() {
        return httpRequestor;
    }

    public static final class Builder {
        private final String clientIdentifier;
        private HttpRequestor httpRequestor;

        private Builder(String clientIdentifier) {
            this.clientIdentifier = clientIdentifier;
        }

        public Builder withHttpRequestor(HttpRequestor httpRequestor) {
            this.httpRequestor = httpRequestor;
            return this;
        }

        /**
         * getHttpRequestor gives null when withHttpRequestor was never called, unlike the SDK,
         * whose builder defaults to its StandardHttpRequestor.
         */
        public DbxRequestConfig build() {
            return new DbxRequestConfig(clientIdentifier, httpRequestor);
        }
    }
}
