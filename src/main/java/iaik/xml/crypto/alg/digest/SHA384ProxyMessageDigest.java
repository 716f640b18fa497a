package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * A <code>MessageDigest</code> implementation for SHA-384 that delegates to an arbitrary 
 * <code>Provider</code> implementing SHA-384.
 * <p>
 * Delegation means, that the digest algorithm is actually provided by another
 * <code>Provider</code> whose name is specified in the property file.</p>
 * 
 */
public class SHA384ProxyMessageDigest extends ProxyMessageDigest {
	
	
	/**
   * Constructs an instance of this class.
   * 
   * @throws NoSuchAlgorithmException only legacy
   * @throws NoSuchProviderException only legacy
   */
  public SHA384ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }


  /**
   * Used both for the "MessageDigest.SHA384" delegation key and as the algorithm requested, so the
   * provider must register exactly this name.
   */
  protected String getMessageDigestName() {
    return "SHA384";
  }
  
}
