// Stand-in for the vendor's elliptic-curve library (Field), written from this project's callers; backed by java.security.spec.
package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.security.spec.ECField;

/**
 * A finite field over which an elliptic curve is defined. The implementations are the JDK's
 * {@link java.security.spec.ECFieldFp} and {@link java.security.spec.ECFieldF2m}, so the JDK can use
 * curves built on them.
 */
public interface Field extends ECField {

    /**
     * @return whether this is a prime or a binary field
     */
    FieldTypes getFieldType();

    /**
     * @return the number of elements of the field (p, or 2^m)
     */
    BigInteger getCardinality();

    /**
     * @param value an integer
     * @return the field element for <code>value</code>, reduced into the field
     */
    FieldElement newElement(BigInteger value);

    /**
     * @param value an unsigned big-endian integer
     * @return the field element for <code>value</code>, reduced into the field
     */
    FieldElement newElement(byte[] value);
}
