package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * This class implements the HMAC/SHA2 algorithm with 256 bit digest.
 *
 */
public class HMACSHA256ProxyMac extends HMACProxyMac {

	/**
	 * Creates an instance of @see HMACSHA256ProxyMac.
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public HMACSHA256ProxyMac() throws NoSuchAlgorithmException,
      NoSuchProviderException {
		super();
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
	 */
	protected int getDefaultOutputLength() {
		// The minimum accepted truncation is max(80, 128), which is 128 bits.
		return 256;
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.ProxyMac#getMacName()
	 */
	protected String getMacName() {
		// This name is used as "Mac.HmacSHA256" when looking up the delegation provider.
		return "HmacSHA256";
	}

}
