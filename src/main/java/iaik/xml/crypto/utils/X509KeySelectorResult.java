package iaik.xml.crypto.utils;

import java.util.List;

import javax.xml.crypto.KeySelectorResult;

/**
 * The result of a key selection from X.509 data: the key and the certificates and CRLs found
 * with it.
 */
@SuppressWarnings("rawtypes")
public interface X509KeySelectorResult extends KeySelectorResult {

  /**
   * Returns the certificates; the one whose key was selected comes first.
   *
   * @return a list of X509Certificates, empty if there are none
   */
  List getCertificates();
}
