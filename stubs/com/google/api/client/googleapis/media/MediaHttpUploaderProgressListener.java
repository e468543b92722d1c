/*
 * Stand-in for google-api-client's
 * com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener: told as an upload of
 * the stand-in Drive proceeds.
 */
package com.google.api.client.googleapis.media;

import java.io.IOException;

public interface MediaHttpUploaderProgressListener {

    void progressChanged(MediaHttpUploader uploader) throws IOException;
}
