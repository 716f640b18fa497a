// Stand-in for the vendor's elliptic-curve library (BinaryFieldByIrreducibleFactory), written from this project's callers; backed by java.security.spec.
package iaik.security.ec.math.field;

import java.math.BigInteger;

/**
 * Creates binary fields from their irreducible reduction polynomial.
 */
public final class BinaryFieldByIrreducibleFactory {

    private BinaryFieldByIrreducibleFactory() {
    }

    /**
     * @param irreducible the reduction polynomial x^m + ... + 1 (bit i = coefficient of x^i),
     *        a trinomial or pentanomial
     * @return GF(2^m)
     * @throws IllegalArgumentException if the polynomial is not a trinomial or pentanomial with constant term
     */
    public static Field getField(BigInteger irreducible) {
        return new BinaryField(irreducible);
    }
}
