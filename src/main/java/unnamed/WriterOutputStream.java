/*
 * Turns bytes written to this stream into text for a Writer, decoding with the platform default
 * charset and replacing malformed or unmappable input. Every write goes through decode, which
 * joins leftover bytes with the new ones, decodes what it can and writes the text at once. close
 * decodes once more with end of input set, so leftover bytes are emitted, then closes and drops
 * the Writer; a second close does nothing.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

public class WriterOutputStream extends OutputStream {
    public byte[] singleByte = new byte[1];
    public Writer writer;
    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    private ByteBuffer pending = ByteBuffer.allocate(0);


    public WriterOutputStream(Writer writer) {
        this.writer = writer;
    }

    @Override
    public void close() throws IOException{
        if (this.writer == null) {
            return;
        }
        decode(new byte[0], 0, 0, true);
        this.writer.close();
        this.writer = null;
    }

    @Override
    public void flush() throws IOException{
        this.writer.flush();
    }

    @Override
    public void write(byte[] bytes) throws IOException{
        decode(bytes, 0, bytes.length, false);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException{
        decode(bytes, offset, length, false);
    }

    @Override
    public synchronized void write(int b) throws IOException{
        this.singleByte[0] = (byte) b;
        write(this.singleByte);
    }

    private void decode(byte[] bytes, int offset, int length, boolean endOfInput) throws IOException {
        ByteBuffer in = ByteBuffer.allocate(this.pending.remaining() + length);
        in.put(this.pending).put(bytes, offset, length).flip();
        // Room for the input bytes times maxCharsPerByte plus two, e.g. 10 bytes at 1.0 chars per
        // byte leaves space for 12 chars.
        CharBuffer out = CharBuffer.allocate((int) (in.remaining() * (double) this.decoder.maxCharsPerByte()) + 2);
        this.decoder.decode(in, out, endOfInput);
        if (endOfInput) {
            this.decoder.flush(out);
        }
        // Keeps the buffer with any undecoded tail, e.g. the first byte of a two-byte UTF-8
        // character, so the next call puts it in front of the new bytes.
        this.pending = in;
        out.flip();
        this.writer.write(out.toString());
    }
}
