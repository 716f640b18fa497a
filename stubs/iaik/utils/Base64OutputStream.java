// Stand-in for the vendor's iaik.utils.Base64OutputStream, written from this project's callers; hands on to the JDK.
package iaik.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;

/**
 * Writes the base64 encoding (RFC 4648, no line breaks) of what it is given to the wrapped stream.
 * {@link #flush()} also encodes a pending partial 3-byte group (with padding); {@link #close()}
 * flushes and closes the wrapped stream.
 */
public class Base64OutputStream extends FilterOutputStream {

    private static final Base64.Encoder ENCODER = Base64.getEncoder();

    /** Bytes of an incomplete 3-byte group. */
    private final byte[] rest_ = new byte[3];

    /** Number of bytes in rest_. */
    private int restLen_;

    public Base64OutputStream(OutputStream os) {
        super(os);
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            if (restLen_ == 0 && len >= 3) {
                int n = len - len % 3;
                out.write(ENCODER.encode(Arrays.copyOfRange(b, off, off + n)));
                off += n;
                len -= n;
            } else {
                rest_[restLen_++] = b[off++];
                len--;
                if (restLen_ == 3) {
                    out.write(ENCODER.encode(rest_));
                    restLen_ = 0;
                }
            }
        }
    }

    public void flush() throws IOException {
        if (restLen_ > 0) {
            out.write(ENCODER.encode(Arrays.copyOf(rest_, restLen_)));
            restLen_ = 0;
        }
        out.flush();
    }
}
