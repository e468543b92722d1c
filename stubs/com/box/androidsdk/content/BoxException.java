/*
 * Stand-in for the Box Android SDK's com.box.androidsdk.content.BoxException: a failed Box request
 * with its HTTP status (0: no response) and response body, Box's error JSON such as
 * {"type":"error","status":404,"code":"not_found","message":"Not Found"}.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxError;
import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonValue;

public class BoxException extends Exception {

    private final int responseCode;
    private final String response;

    public BoxException(String message) {
        this(message, 0, null);
    }

    /** A request that got no response, e.g. for want of a network (status 0). */
    public BoxException(String message, Throwable cause) {
        this(message, 0, null);
        initCause(cause);
    }

    public BoxException(String message, int responseCode, String response) {
        super(message);
        this.responseCode = responseCode;
        this.response = response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    /** The error the response body describes, null when the body is not Box's error JSON. */
    public BoxError getAsBoxError() {
        if (response == null) {
            return null;
        }
        try {
            JsonValue value = Json.parse(response);
            if (!value.isObject()) {
                return null;
            }
            BoxError error = new BoxError();
            error.createFromJson(value.asObject());
            return error;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
