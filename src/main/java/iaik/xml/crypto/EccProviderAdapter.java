package iaik.xml.crypto;

import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;

/**
 * Helpers for elliptic-curve keys.
 */
public class EccProviderAdapter {

  /**
   * Tells whether the key is an elliptic-curve private key, which takes part in an ECDH key
   * agreement.
   *
   * @param key the private key
   * @return <code>true</code> if <code>key</code> is an {@link ECPrivateKey}
   */
  public static boolean isEcPrivateKey(PrivateKey key) {
    // Any key class implementing ECPrivateKey counts; null gives false.
    return key instanceof ECPrivateKey;
  }
}
