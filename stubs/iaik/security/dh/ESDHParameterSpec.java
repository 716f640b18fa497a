// Stand-in for the vendor's iaik.security.dh.ESDHParameterSpec, written from this project's callers; hands on to the JDK.
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHParameterSpec;

/**
 * X9.42 Diffie-Hellman domain parameters: p, g and the subgroup order q, with the seed and counter
 * of the prime generation (either may be absent: null and -1).
 */
public class ESDHParameterSpec extends DHParameterSpec {

    private final BigInteger q_;
    private final byte[] seed_;
    private final int pgenCounter_;

    public ESDHParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte[] seed, int pgenCounter) {
        super(p, g);
        q_ = q;
        seed_ = seed;
        pgenCounter_ = pgenCounter;
    }

    public BigInteger getQ() {
        return q_;
    }

    public byte[] getSeed() {
        return seed_;
    }

    public int getPGenCounter() {
        return pgenCounter_;
    }
}
