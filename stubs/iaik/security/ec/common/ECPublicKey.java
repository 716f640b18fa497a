// Stand-in for the vendor's elliptic-curve library (ECPublicKey), written from this project's callers; backed by java.security.spec.
package iaik.security.ec.common;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

/**
 * An EC public key: domain parameters and the public point W. It is a JDK
 * {@link java.security.interfaces.ECPublicKey}, so JDK signatures can use it directly.
 * A key for a JDK EC key is <code>new ECPublicKey(ECStandardizedParameterFactory.getParametersByOID(oid), jdkKey.getW())</code>.
 */
public class ECPublicKey implements java.security.interfaces.ECPublicKey {

    private final ECParameterSpec params_;
    private final ECPoint w_;

    /**
     * @param params the domain parameters
     * @param w the public point
     */
    public ECPublicKey(ECParameterSpec params, ECPoint w) {
        params_ = params;
        w_ = w;
    }

    public String getAlgorithm() {
        return "EC";
    }

    public String getFormat() {
        return "X.509";
    }

    /**
     * @return the X.509 SubjectPublicKeyInfo as the JDK encodes it, or <code>null</code> if the JDK
     *         cannot encode these parameters (it encodes named curves only)
     */
    public byte[] getEncoded() {
        try {
            return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w_, params_)).getEncoded();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public ECPoint getW() {
        return w_;
    }

    public ECParameterSpec getParams() {
        return params_;
    }
}
