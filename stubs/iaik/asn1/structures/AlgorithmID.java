// Stand-in for the vendor's iaik.asn1.structures.AlgorithmID, written from this project's callers; hands on to the JDK.
package iaik.asn1.structures;

/**
 * An algorithm identifier with an optional parameter. In place of an object identifier it holds
 * the JCA name of the algorithm (e.g. "SHA-256", "MGF1").
 */
public class AlgorithmID implements Cloneable {

    public static final AlgorithmID sha1 = new AlgorithmID("SHA-1", null);
    public static final AlgorithmID sha256 = new AlgorithmID("SHA-256", null);
    public static final AlgorithmID sha384 = new AlgorithmID("SHA-384", null);
    public static final AlgorithmID sha512 = new AlgorithmID("SHA-512", null);
    public static final AlgorithmID ripeMd160 = new AlgorithmID("RIPEMD160", null);
    public static final AlgorithmID md5 = new AlgorithmID("MD5", null);
    /** OAEP pSource: the label, an OCTET_STRING parameter, is given explicitly. */
    public static final AlgorithmID pSpecified = new AlgorithmID("PSpecified", null);

    private final String name_;
    private Object parameter_;

    /**
     * @param name the JCA algorithm name
     * @param parameter the parameter, or null
     */
    public AlgorithmID(String name, Object parameter) {
        name_ = name;
        parameter_ = parameter;
    }

    /** The JCA algorithm name. */
    public String getName() {
        return name_;
    }

    /** The parameter, or null. */
    public Object getParameter() {
        return parameter_;
    }

    public void setParameter(Object parameter) {
        parameter_ = parameter;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
