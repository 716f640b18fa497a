package iaik.xml.crypto.alg.digest;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * A <code>MessageDigest</code> implementation for MD5 that delegates to an arbitrary 
 * <code>Provider</code> implementing MD5.
 * <p>
 * Delegation means, that the digest algorithm is actually provided by another
 * <code>Provider</code> whose name is specified in the property file.</p>
 * 
 */
public class MD5ProxyMessageDigest extends ProxyMessageDigest {
	
	  /**
   * Constructs an instance of this class.
   * 
   * @throws NoSuchAlgorithmException only legacy
   * @throws NoSuchProviderException only legacy
   */
  public MD5ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
  }


  /**
   * The name is used both as the "MessageDigest.MD5" key for choosing the delegation provider and
   * as the algorithm requested from it, so it must match what that provider registers.
   */
  protected String getMessageDigestName() {
    return "MD5";
  }
  
}
