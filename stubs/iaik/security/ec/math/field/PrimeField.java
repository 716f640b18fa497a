// Stand-in for the vendor's elliptic-curve library (PrimeField), written from this project's callers; backed by java.security.spec.
package iaik.security.ec.math.field;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;

/**
 * The prime field GF(p).
 */
public class PrimeField extends ECFieldFp implements Field {

    PrimeField(BigInteger p) {
        super(p);
    }

    public FieldTypes getFieldType() {
        return FieldTypes.PRIME_FIELD;
    }

    /**
     * @return p
     */
    public BigInteger getCardinality() {
        return getP();
    }

    public FieldElement newElement(BigInteger value) {
        return new FieldElement(value.mod(getP()));
    }

    public FieldElement newElement(byte[] value) {
        return newElement(new BigInteger(1, value));
    }
}
