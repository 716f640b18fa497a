// Stand-in for the vendor's iaik.security.random.SHA1Random, written from this project's callers; hands on to the JDK.
package iaik.security.random;

import java.security.SecureRandom;

/**
 * A SecureRandom that hands on to the JDK's default SecureRandom algorithm.
 */
public class SHA1Random extends SecureRandom {

    private static final long serialVersionUID = 1L;

    public SHA1Random() {
        super();
    }
}
