/*
 * Stand-in for the Evernote SDK's com.evernote.client.android.EvernoteUtil (the SDK is not served
 * and Evernote can't be reached from this host): hashing a resource body and the ENML tag that
 * shows a resource in a note.
 */
package com.evernote.client.android;

import com.evernote.edam.type.Resource;
import com.microsoft.cloudstandin.CloudStandIn;

import java.io.IOException;
import java.io.InputStream;

public final class EvernoteUtil {

    private EvernoteUtil() {
    }

    /** The MD5 digest of the stream's bytes, as Evernote hashes resource bodies. */
    public static byte[] hash(InputStream in) throws IOException {
        return CloudStandIn.digest(in, "MD5");
    }

    /** e.g. &lt;en-media hash="..." type="application/pdf"/&gt;. */
    public static String createEnMediaTag(Resource resource) {
        return "<en-media hash=\"" + CloudStandIn.hex(resource.getData().getBodyHash()) + "\" type=\"" + resource.getMime() + "\"/>";
    }
}
