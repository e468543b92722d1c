package unnamed;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;

/**
 * Servlet output stream that keeps the response body in memory for CapturingResponse.
 */
public class CaptureOutputStream extends ServletOutputStream {

    /**
     * Everything written stays here in memory until CapturingResponse reads the buffer.
     */
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    @Override
    public void write(int b) {
        buffer.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        buffer.write(b, off, len);
    }
}
