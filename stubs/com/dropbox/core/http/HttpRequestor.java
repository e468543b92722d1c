/*
 * Stand-in for the Dropbox Core SDK's com.dropbox.core.http.HttpRequestor: the transport a client
 * is configured with. The stand-in keeps Dropbox's files in a local folder and sends nothing.
 */
package com.dropbox.core.http;

/**
 * Has none of the SDK's abstract request methods.
 */
public abstract class HttpRequestor {
}
