package unnamed;

import java.io.Closeable;
import java.io.InputStream;

public abstract class StreamBody implements Closeable {
    public abstract ContentType contentType();
    public abstract long contentLength();
    public abstract BodySource delegate();

    /**
     * Both the stream and close go through delegate(), so closing the body closes the delegate's
     * source.
     */
    public final InputStream byteStream() {
        return delegate().inputStream();
    }

    @Override
    public void close() {
        delegate().close();
    }
}
