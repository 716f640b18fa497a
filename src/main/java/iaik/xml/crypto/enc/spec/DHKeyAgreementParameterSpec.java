package iaik.xml.crypto.enc.spec;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;

/**
 * Parameters of a Diffie-Hellman AgreementMethod: the DigestMethod of the key derivation.
 */
public class DHKeyAgreementParameterSpec implements AgreementMethodParameterSpec {

  protected DigestMethod digestMethod_;

  /**
   * Creates the parameters.
   *
   * @param digestMethod the DigestMethod of the key derivation, <code>null</code> for SHA-1
   */
  public DHKeyAgreementParameterSpec(DigestMethod digestMethod) {
    // Null is stored as is; no default digest is filled in here.
    digestMethod_ = digestMethod;
  }

  /**
   * @return the DigestMethod of the key derivation, may be <code>null</code>
   */
  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }
}
