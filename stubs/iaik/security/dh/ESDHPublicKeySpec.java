// Stand-in for the vendor's iaik.security.dh.ESDHPublicKeySpec, written from this project's callers; hands on to the JDK.
package iaik.security.dh;

import java.math.BigInteger;

import javax.crypto.spec.DHPublicKeySpec;

/**
 * An X9.42 Diffie-Hellman public value y with its domain parameters.
 */
public class ESDHPublicKeySpec extends DHPublicKeySpec {

    private final ESDHParameterSpec params_;

    public ESDHPublicKeySpec(BigInteger y, BigInteger p, BigInteger q, BigInteger g, byte[] seed, int pgenCounter) {
        super(y, p, g);
        params_ = new ESDHParameterSpec(p, q, g, seed, pgenCounter);
    }

    /** The domain parameters, with q, seed and pgenCounter. */
    public ESDHParameterSpec getParams() {
        return params_;
    }
}
