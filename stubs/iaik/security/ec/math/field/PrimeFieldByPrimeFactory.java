// Stand-in for the vendor's elliptic-curve library (PrimeFieldByPrimeFactory), written from this project's callers; backed by java.security.spec.
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Creates prime fields from their characteristic.
 */
public final class PrimeFieldByPrimeFactory {

    private PrimeFieldByPrimeFactory() {
    }

    /**
     * @param p the (odd prime) characteristic
     * @return GF(p)
     * @throws IllegalArgumentException if p is not positive
     */
    public static Field getField(BigInteger p) {
        return new PrimeField(p);
    }
}
