/*
 * Abstract body giving a media type, a length and a BufferedSource; byteStream and close both work
 * through delegate(), so they reach the same stream only if delegate returns the same source on
 * each call.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okio.BufferedSource;

public abstract class StreamBody implements Closeable {
    public abstract MediaType contentType();
    public abstract long contentLength();
    public abstract BufferedSource delegate();

    public final InputStream byteStream() {
        return delegate().inputStream();
    }

    @Override
    public void close() throws IOException {
        delegate().close();
    }
}
