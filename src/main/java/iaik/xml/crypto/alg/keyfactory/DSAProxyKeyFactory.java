package iaik.xml.crypto.alg.keyfactory;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * A <code>KeyFactory</code> implementation for DSA that delegates to an arbitrary
 * <code>Provider</code> implementing the DSA algorithm.
 * <p>
 * Delegation means that the DSA implementation is actually provided by another <code>Provider</code> whose
 * name is specified in the property file.</p>
 * 
 */
public class DSAProxyKeyFactory extends ProxyKeyFactory {
  
  
  /**
   * Constructs an instance of this class.
   * 
   * @throws NoSuchAlgorithmException only legacy
   * @throws NoSuchProviderException only legacy
   */
  public DSAProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }
  
  
  /**
   * Used both for the "KeyFactory.DSA" delegation key and as the algorithm requested, so the
   * provider must register exactly this name.
   */
  protected String getKeyFactoryName() {
    return "DSA";
  }
  
}
