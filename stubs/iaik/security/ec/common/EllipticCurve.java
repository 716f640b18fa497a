// Stand-in for the vendor's elliptic-curve library (EllipticCurve), written from this project's callers; backed by java.security.spec.
package iaik.security.ec.common;

import iaik.security.ec.errorhandling.InvalidCurveException;
import iaik.security.ec.math.field.Field;

import java.math.BigInteger;

/**
 * An elliptic curve y^2 = x^3 + ax + b over GF(p), or y^2 + xy = x^3 + ax^2 + b over GF(2^m).
 * It is a JDK {@link java.security.spec.EllipticCurve}, so the JDK can use it as it is.
 */
public class EllipticCurve extends java.security.spec.EllipticCurve {

    private EllipticCurve(Field field, BigInteger a, BigInteger b, byte[] seed) {
        super(field, a, b, seed);
    }

    /**
     * Creates a curve.
     *
     * @param field the underlying field
     * @param a the coefficient a
     * @param b the coefficient b
     * @param order the order of the base point's group; not needed by this stand-in
     * @param seed the seed the curve was generated from, or <code>null</code>
     * @return the curve
     * @throws InvalidCurveException if a or b is not an element of the field
     */
    public static EllipticCurve getCurve(Field field, BigInteger a, BigInteger b, BigInteger order, byte[] seed)
        throws InvalidCurveException {
        try {
            return new EllipticCurve(field, a, b, seed);
        } catch (IllegalArgumentException e) {
            throw new InvalidCurveException("Invalid curve: " + e.getMessage(), e);
        }
    }

    /**
     * @return the field the curve is defined over
     */
    @Override
    public Field getField() {
        return (Field) super.getField();
    }
}
