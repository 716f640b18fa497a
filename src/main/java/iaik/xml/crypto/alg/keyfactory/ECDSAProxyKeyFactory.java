package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * A <code>KeyFactory</code> implementation for ECDSA that delegates to an arbitrary
 * <code>Provider</code> implementing the ECDSA algorithm.
 * <p>
 * Delegation means that the ECDSA implementation is actually provided by another <code>Provider</code> whose
 * name is specified in the property file.</p>
 * 
 */
public class ECDSAProxyKeyFactory extends ProxyKeyFactory {
  
  
  /**
   * Constructs an instance of this class.
   * 
   * @throws NoSuchAlgorithmException only legacy
   * @throws NoSuchProviderException only legacy
   */
  public ECDSAProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }


  /**
   * Used both for the "KeyFactory.ECDSA" delegation key and as the algorithm requested, so the
   * provider must register exactly this name.
   */
  protected String getKeyFactoryName() {
    return "ECDSA";
  }
  
}
