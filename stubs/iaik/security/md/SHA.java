// Stand-in for the vendor's iaik.security.md.SHA, written from this project's callers; hands on to the JDK.
package iaik.security.md;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1, handing on to the JDK's "SHA-1" MessageDigest.
 */
public class SHA extends MessageDigest {

    private final MessageDigest md_;

    public SHA() {
        super("SHA-1");
        try {
            md_ = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // every JDK has SHA-1
            throw new IllegalStateException(e);
        }
    }

    protected void engineUpdate(byte input) {
        md_.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        md_.update(input, offset, len);
    }

    protected byte[] engineDigest() {
        return md_.digest();
    }

    protected void engineReset() {
        md_.reset();
    }

    protected int engineGetDigestLength() {
        return 20;
    }
}
