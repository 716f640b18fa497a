// Stand-in for the vendor's elliptic-curve library (FieldElement), written from this project's callers; backed by java.security.spec.
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * An element of a {@link Field}: the value mod p for a prime field, the polynomial bits
 * (bit i = coefficient of x^i) for a binary field.
 */
public final class FieldElement {

    private final BigInteger value_;

    FieldElement(BigInteger value) {
        value_ = value;
    }

    /**
     * @return the element as a non-negative integer
     */
    public BigInteger toBigInteger() {
        return value_;
    }
}
