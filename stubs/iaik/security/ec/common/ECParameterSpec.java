// Stand-in for the vendor's elliptic-curve library (ECParameterSpec), written from this project's callers; backed by java.security.spec.
package iaik.security.ec.common;

import iaik.security.ec.errorhandling.InvalidCurveParameterSpecException;

import java.math.BigInteger;
import java.security.spec.ECPoint;

/**
 * Elliptic curve domain parameters: curve, base point, its order and the cofactor, and the OID
 * of the named curve they come from, if any. It is a JDK {@link java.security.spec.ECParameterSpec}.
 */
public class ECParameterSpec extends java.security.spec.ECParameterSpec {

    private final String oid_;

    ECParameterSpec(EllipticCurve curve, ECPoint g, BigInteger order, int cofactor, String oid) {
        super(curve, g, order, cofactor);
        oid_ = oid;
    }

    /**
     * Creates explicit domain parameters (without OID).
     *
     * @param curve the curve
     * @param g the base point
     * @param order the order of g
     * @param cofactor the cofactor
     * @param x further options of the vendor library this stand-in does not have; pass <code>null</code>
     * @param y further options of the vendor library this stand-in does not have; pass <code>null</code>
     * @return the parameters
     * @throws InvalidCurveParameterSpecException if g is the point at infinity or order or cofactor is not positive
     */
    public static ECParameterSpec getParameterSpec(EllipticCurve curve, ECPoint g, BigInteger order,
        int cofactor, Object x, Object y) throws InvalidCurveParameterSpecException {
        try {
            return new ECParameterSpec(curve, g, order, cofactor, null);
        } catch (IllegalArgumentException e) {
            throw new InvalidCurveParameterSpecException("Invalid curve parameters: " + e.getMessage(), e);
        }
    }

    @Override
    public EllipticCurve getCurve() {
        return (EllipticCurve) super.getCurve();
    }

    /**
     * @return the dotted OID of the named curve, or <code>null</code> for explicit parameters
     */
    public String getOID() {
        return oid_;
    }
}
