// Stand-in for the JSR 106 XML Encryption API (AgreementMethodParameterSpec), written from this project's callers.
package javax.xml.crypto.enc.spec;

import java.security.spec.AlgorithmParameterSpec;

/** Parameters of an AgreementMethod. */
public interface AgreementMethodParameterSpec extends AlgorithmParameterSpec {
}
