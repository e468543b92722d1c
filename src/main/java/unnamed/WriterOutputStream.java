package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class WriterOutputStream extends OutputStream {
    public byte[] singleByte = new byte[1];
    public Writer writer;


    public WriterOutputStream(Writer writer) {
        this.writer = writer;
    }

    @Override
    public void close() throws IOException{
        this.writer.close();
        // After close the writer is gone, so any later write or flush throws NullPointerException.
        this.writer = null;
    }

    @Override
    public void flush() throws IOException{
        this.writer.flush();
    }

    @Override
    public void write(byte[] bytes) throws IOException{
        // Bytes are decoded with the platform default charset.
        this.writer.write(new String(bytes));
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException{
        this.writer.write(new String(bytes, offset, length));
    }

    @Override
    public synchronized void write(int b) throws IOException{
        this.singleByte[0] = (byte) b;
        write(this.singleByte);
    }
}
