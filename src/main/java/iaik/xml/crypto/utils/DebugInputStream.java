package iaik.xml.crypto.utils;

import iaik.utils.Base64OutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * This stream passes reads through and writes everything read, base64-encoded, to os, with banners
 * written as text around it.
 */
final class DebugInputStream extends InputStream {

    private final InputStream is;
    private final OutputStream os;

    final InputStream in;
    final OutputStreamWriter writer;
    final Base64OutputStream base64;
    boolean first;

    /**
     * <code>DebugInputStream</code> - constructs a new DebugInputStream
     * used for debugging an InputStream
     * 
     * @param is - InputStream to be read
     * @param os - OutputStream to be used
     */
    DebugInputStream(InputStream is, OutputStream os) {
        
        this.is = is; this.os = os;
        this.in = this.is;
        
        this.writer = new OutputStreamWriter(this.os);
        // The writer and the encoder share os. The writer is flushed after each banner so the text
        // is not interleaved with encoded bytes.
        this.base64 = new Base64OutputStream(this.os);
        this.first = true;
    }

    /**
     * <code>read</code>
     * 
     * @return int
     * @exception IOException
     */
    public int read() throws IOException {
        
        // Single-byte reads are rejected with an IOException whose cause is an
        // UnsupportedOperationException. Callers must use the array form.
        final UnsupportedOperationException x = new UnsupportedOperationException();
        
        throw new IOException() {
            public Throwable getCause() { 
                return x; 
            } 
        };
    }

    /**
     * <code>read</code>
     * 
     * @param buff - byte[]
     * @param off - int
     * @param len - int
     * @return int
     * @exception IOException
     */
    public int read(byte[] buff, int off, int len) throws IOException {
        
        // The opening banner is written on the first call, even when that call already returns
        // end-of-stream.
        int rd = in.read(buff, off, len);
        if (first) {
            writer.write("----------------------- " +
                    "OctetStreamData (base64) --------------------------\n");
            writer.flush();
            
            first = false;
        }
        
        // The closing banner is written on every call that returns -1, so repeated reads at
        // end-of-stream repeat it.
        if (rd == -1) {
            base64.flush();
            
            writer.write("\n--------------------------" +
                    "----------------------------------------------\n");
            writer.flush();
        }
        // A zero-length read writes nothing to the encoder.
        if (rd > 0) {
            base64.write(buff, off, rd);
        }
        return rd;
    }

    /**
     * <code>skip</code>
     * 
     * @param n - long
     * @return long
     * @exception IOException
     */
    public long skip(long n) throws IOException {
        
        // Skipped bytes bypass the encoder and are absent from the debug output.
        return in.skip(n);
    }

    /**
     * <code>available</code>
     * 
     * @return int
     * @exception IOException
     */
    public int available() throws IOException {
        
        return in.available();
    }

    /**
     * <code>close</code>
     * 
     * @exception IOException
     */
    public void close() throws IOException {
        
        // Closing the encoder closes os as well, before the wrapped stream is closed.
        base64.close();
        in.close();
    }

    /**
     * <code>mark</code>
     * 
     * @param readlimit - int
     */
    public void mark(int readlimit) {
        
        throw new UnsupportedOperationException();
    }

    /**
     * <code>reset</code>
     * 
     * @exception IOException
     */
    public void reset() throws IOException {
        
        throw new UnsupportedOperationException();
    }

    /**
     * <code>markSupported</code>
     * 
     * @return boolean
     */
    public boolean markSupported() {
        return false;
    }

}
