// Stand-in for the vendor's iaik.pkcs.pkcs1.RSAOaepParameterSpec, written from this project's callers; hands on to the JDK.
package iaik.pkcs.pkcs1;

import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;

import java.security.spec.MGF1ParameterSpec;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * PKCS#1 OAEP parameters given as algorithm identifiers, readable by any JCA OAEP cipher as an
 * {@link OAEPParameterSpec}.
 */
public class RSAOaepParameterSpec extends OAEPParameterSpec {

    /** MGF1 with SHA-1, the PKCS#1 default (and that of XML Encryption's rsa-oaep-mgf1p). */
    public static final AlgorithmID DEFAULT_MASK_GEN_ALGORITHM = new AlgorithmID("MGF1", AlgorithmID.sha1);

    /**
     * @param hash the digest, e.g. {@link AlgorithmID#sha1}
     * @param maskGen the mask generation function, whose parameter is the AlgorithmID of its digest
     * @param pSource {@link AlgorithmID#pSpecified}, with the label as OCTET_STRING parameter or
     *        none for the empty label
     */
    public RSAOaepParameterSpec(AlgorithmID hash, AlgorithmID maskGen, AlgorithmID pSource) {
        super(hash.getName(), maskGen.getName(),
            new MGF1ParameterSpec(((AlgorithmID) maskGen.getParameter()).getName()),
            pSource.getParameter() == null ? PSource.PSpecified.DEFAULT
                : new PSource.PSpecified(((OCTET_STRING) pSource.getParameter()).getValue()));
    }
}
