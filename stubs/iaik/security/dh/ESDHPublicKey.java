// Stand-in for the vendor's iaik.security.dh.ESDHPublicKey, written from this project's callers; hands on to the JDK.
package iaik.security.dh;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.interfaces.DHPublicKey;

/**
 * An X9.42 Diffie-Hellman public key. It keeps q, seed and pgenCounter in its
 * {@link ESDHParameterSpec}; algorithm, format and encoding are those of the JDK's DH public key
 * built from y, p and g.
 */
public class ESDHPublicKey implements DHPublicKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger y_;
    private final ESDHParameterSpec params_;
    /** The JDK key built from y, p and g. */
    private final PublicKey key_;

    /**
     * @throws InvalidKeySpecException if the JDK's DH KeyFactory rejects y, p and g
     */
    public ESDHPublicKey(ESDHPublicKeySpec spec) throws InvalidKeySpecException {
        y_ = spec.getY();
        params_ = spec.getParams();
        try {
            key_ = KeyFactory.getInstance("DH").generatePublic(spec);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    public BigInteger getY() {
        return y_;
    }

    public ESDHParameterSpec getParams() {
        return params_;
    }

    public String getAlgorithm() {
        return key_.getAlgorithm();
    }

    public String getFormat() {
        return key_.getFormat();
    }

    public byte[] getEncoded() {
        return key_.getEncoded();
    }
}
