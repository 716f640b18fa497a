// Stand-in for the vendor's elliptic-curve library (BinaryField), written from this project's callers; backed by java.security.spec.
package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.security.spec.ECFieldF2m;

/**
 * The binary field GF(2^m) in polynomial basis, with a trinomial or pentanomial reduction polynomial.
 */
public class BinaryField extends ECFieldF2m implements Field {

    BinaryField(BigInteger reductionPolynomial) {
        super(reductionPolynomial.bitLength() - 1, reductionPolynomial);
    }

    public FieldTypes getFieldType() {
        return FieldTypes.BINARY_FIELD;
    }

    /**
     * @return 2^m
     */
    public BigInteger getCardinality() {
        return BigInteger.ONE.shiftLeft(getM());
    }

    /**
     * Returns the exponents of the middle terms of the reduction polynomial in ascending order
     * (k, or k1 &lt; k2 &lt; k3 as X9.62 and RFC 4050 write them), unlike the JDK's descending order.
     */
    @Override
    public int[] getMidTermsOfReductionPolynomial() {
        int[] ks = super.getMidTermsOfReductionPolynomial();
        int[] asc = new int[ks.length];
        for (int i = 0; i < ks.length; i++) {
            asc[i] = ks[ks.length - 1 - i];
        }
        return asc;
    }

    public FieldElement newElement(BigInteger value) {
        BigInteger rp = getReductionPolynomial();
        int m = getM();
        value = value.abs();
        while (value.bitLength() > m) {
            value = value.xor(rp.shiftLeft(value.bitLength() - 1 - m));
        }
        return new FieldElement(value);
    }

    public FieldElement newElement(byte[] value) {
        return newElement(new BigInteger(1, value));
    }
}
