package iaik.xml.crypto.dsig.keyinfo;

import java.math.BigInteger;

import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

/**
 * The content of a ds:X509IssuerSerial element: issuer name and serial number. X509DataImpl
 * marshals and unmarshals it.
 */
public class X509IssuerSerialImpl implements X509IssuerSerial {

  private final String issuerName_;

  private final BigInteger serialNumber_;

  /**
   * Creates an issuer and serial, like
   * <code>KeyInfoFactory.newX509IssuerSerial(String, BigInteger)</code>.
   *
   * @param issuerName the issuer's distinguished name (RFC 2253)
   * @param serialNumber the serial number
   */
  public X509IssuerSerialImpl(String issuerName, BigInteger serialNumber) {
    // Both parts are required.
    if (issuerName == null || serialNumber == null) {
      throw new NullPointerException("Arguments must not be null.");
    }
    issuerName_ = issuerName;
    serialNumber_ = serialNumber;
  }

  public String getIssuerName() {
    return issuerName_;
  }

  public BigInteger getSerialNumber() {
    return serialNumber_;
  }

  public boolean isFeatureSupported(String feature) {
    if (feature == null) {
      throw new NullPointerException("Argument 'feature' must not be null.");
    }
    // No optional features are supported; a null feature is still rejected.
    return false;
  }
}
