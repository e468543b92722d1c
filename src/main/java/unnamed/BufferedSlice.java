/*
 * Serves bytes from buffer between position and limit before handing reads to the wrapped stream.
 * Once position reaches limit, recycle drops the array and returns it to the IOContext, and from
 * then on every call goes straight to the stream. Whether buffer is null is the only switch
 * between the two modes, so mark, reset and markSupported act only after the slice is drained.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.core.io.IOContext;

/**
 * Serves bytes from an in-memory buffer slice first, then falls through to the wrapped stream.
 * Once the slice is used up the buffer is handed back to the pool.
 */
public final class BufferedSlice extends InputStream {
    public final IOContext pool;
    public final InputStream stream;
    /**
     * Non-null only while slice bytes remain; recycle sets it to null, which moves every method
     * over to the stream.
     */
    public byte[] buffer;
    public int position;
    public final int limit;

    public BufferedSlice(IOContext pool, InputStream stream, byte[] buffer, int pos, int limit) {
        this.pool = pool;
        this.stream = stream;
        this.buffer = buffer;
        this.position = pos;
        this.limit = limit;
    }

    @Override public int available() throws IOException {
        // Reports only the slice remainder while it lasts, without adding stream.available();
        // position 3 and limit 10 gives 7.
        return buffer != null ? limit - position : stream.available();
    }

    public final void recycle() {
        // Clearing the field before the release makes a second call, such as close after a drained
        // read, return early instead of releasing the same array twice.
        byte[] buffer = this.buffer;
        if (buffer == null) return;
        this.buffer = null;
        if (pool != null) this.pool.releaseReadIOBuffer(buffer);
    }

    @Override public void close() throws IOException {
        recycle();
        stream.close();
    }

    @Override public void mark(int readLimit) {
        // Marks are ignored while the slice is active, and markSupported reports false then, so
        // reset cannot rewind into bytes served from the array.
        if (buffer == null) stream.mark(readLimit);
    }

    @Override public boolean markSupported() {
        return buffer == null && stream.markSupported();
    }

    @Override public int read() throws IOException {
        final byte[] buffer = this.buffer;
        if (buffer == null) return stream.read();

        final int pos = this.position;
        this.position = pos + 1;
        final int value = buffer[pos] & 0xff;
        // Recycles as soon as the last slice byte is read, so the next call goes to the stream;
        // with limit 5 and pos 4 the byte is returned and the array released.
        if (pos + 1 >= limit) {
            recycle();
        }

        return value;
    }

    @Override public void reset() throws IOException {
        if (buffer == null) stream.reset();
    }

    @Override public long skip(long count) throws IOException {
        final byte[] buffer = this.buffer;
        long skipped = 0;
        if (buffer != null) {
            final int pos = this.position;
            final long remaining = limit - pos;
            // If the slice holds more than count bytes, only position moves. Otherwise the whole
            // remainder is consumed, the buffer recycled and the rest skipped on the stream:
            // position 2, limit 6, count 10 takes 4 from the slice and asks stream.skip for 6.
            // When remaining equals count, count drops to 0 and the stream is not called.
            if (remaining > count) {
                this.position = pos + (int) count;
                return count;
            }
            recycle();
            skipped += remaining;
            count -= remaining;
        }
        if (count > 0) skipped += stream.skip(count);
        return skipped;
    }

    @Override public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override public int read(byte[] b, int off, int len) throws IOException {
        final byte[] buffer = this.buffer;
        if (buffer == null) return stream.read(b, off, len);

        final int pos = this.position;
        final int remaining = limit - pos;
        // A read never spans slice and stream, so a request larger than the remainder returns
        // fewer bytes than len; with 3 left and len 8 it returns 3, and the next call reads the
        // stream.
        if (len > remaining) len = remaining;
        System.arraycopy(buffer, pos, b, off, len);
        this.position = pos + len;
        if (this.position >= limit) recycle();

        return len;
    }
}
