// Stand-in for the vendor's iaik.asn1.OCTET_STRING, written from this project's callers; hands on to the JDK.
package iaik.asn1;

/**
 * An ASN.1 OCTET STRING value; here it only carries its bytes.
 */
public class OCTET_STRING {

    private final byte[] value_;

    public OCTET_STRING(byte[] value) {
        value_ = value.clone();
    }

    /** The octets. */
    public byte[] getValue() {
        return value_.clone();
    }
}
