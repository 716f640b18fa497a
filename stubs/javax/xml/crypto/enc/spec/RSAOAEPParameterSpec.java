// Stand-in for the JSR 106 XML Encryption API (RSAOAEPParameterSpec), written from this project's callers.
package javax.xml.crypto.enc.spec;

import javax.xml.crypto.dsig.DigestMethod;

/** Parameters of rsa-oaep-mgf1p: the DigestMethod and the optional OAEPparams. */
public class RSAOAEPParameterSpec implements EncryptionMethodParameterSpec {

  private final DigestMethod digestMethod_;

  private final byte[] oaepParams_;

  /** Creates parameters with no OAEPparams. */
  public RSAOAEPParameterSpec(DigestMethod digestMethod) {
    this(digestMethod, null);
  }

  /** Creates parameters with the given OAEPparams (may be null). */
  public RSAOAEPParameterSpec(DigestMethod digestMethod, byte[] oaepParams) {
    digestMethod_ = digestMethod;
    oaepParams_ = oaepParams;
  }

  /** Returns the DigestMethod. */
  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }

  /** Returns the OAEPparams, or null. */
  public byte[] getOAEPParams() {
    return oaepParams_;
  }
}
