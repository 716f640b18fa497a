// Stand-in for the vendor's elliptic-curve library (FieldTypes), written from this project's callers; backed by java.security.spec.
package iaik.security.ec.math.field;

/**
 * The kinds of finite field an elliptic curve can be defined over.
 */
public enum FieldTypes {
    /** GF(p), p an odd prime. */
    PRIME_FIELD,
    /** GF(2^m) in polynomial basis. */
    BINARY_FIELD
}
