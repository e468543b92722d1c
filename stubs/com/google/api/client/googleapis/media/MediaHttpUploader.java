/*
 * Stand-in for google-api-client's com.google.api.client.googleapis.media.MediaHttpUploader (the
 * resumable upload of a Drive create request): the stand-in Drive writes the media content to its
 * local folder chunk by chunk and reports each chunk to the progress listener.
 */
package com.google.api.client.googleapis.media;

import com.google.api.client.http.AbstractInputStreamContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.microsoft.cloudstandin.CloudStandIn;

import java.io.IOException;
import java.io.InputStream;

public final class MediaHttpUploader {

    public static final int MINIMUM_CHUNK_SIZE = 256 * 1024;
    public static final int DEFAULT_CHUNK_SIZE = 10 * 1024 * 1024;

    private final AbstractInputStreamContent mediaContent;
    private int chunkSize = DEFAULT_CHUNK_SIZE;
    private MediaHttpUploaderProgressListener progressListener;
    private long numBytesUploaded;

    /**
     * Transport and initializer are ignored here, whereas the real uploader sends its requests
     * through them.
     */
    public MediaHttpUploader(AbstractInputStreamContent mediaContent, HttpTransport transport, HttpRequestInitializer httpRequestInitializer) {
        this.mediaContent = mediaContent;
    }

    /**
     * This setter has no check, unlike the real one, which rejects a size that is not a positive
     * multiple of MINIMUM_CHUNK_SIZE.
     */
    public MediaHttpUploader setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
        return this;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public MediaHttpUploader setProgressListener(MediaHttpUploaderProgressListener progressListener) {
        this.progressListener = progressListener;
        return this;
    }

    public MediaHttpUploaderProgressListener getProgressListener() {
        return progressListener;
    }

    public long getNumBytesUploaded() {
        return numBytesUploaded;
    }

    public AbstractInputStreamContent getMediaContent() {
        return mediaContent;
    }

    /** Writes the media content to target, telling the listener after each chunk. */
    public void upload(java.io.File target) throws IOException {
        // A listener's IOException is rethrown only after the whole copy ends, whereas in the real
        // uploader it ends the upload at once.
        IOException[] listenerError = new IOException[1];
        try (InputStream in = mediaContent.getInputStream()) {
            CloudStandIn.copy(in, target, chunkSize, written -> {
                numBytesUploaded = written;
                if (progressListener != null && listenerError[0] == null) {
                    try {
                        progressListener.progressChanged(this);
                    } catch (IOException e) {
                        listenerError[0] = e;
                    }
                }
            });
        }
        if (listenerError[0] != null) {
            throw listenerError[0];
        }
    }
}
