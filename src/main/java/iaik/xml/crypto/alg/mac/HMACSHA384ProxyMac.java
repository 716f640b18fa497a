package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * This class implements the HMAC/SHA2 algorithm with 384 bit digest.
 *
 */
public class HMACSHA384ProxyMac extends HMACProxyMac {

	/**
	 * Creates an instance of HMACSHA384ProxyMac.
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public HMACSHA384ProxyMac() throws NoSuchAlgorithmException,
    NoSuchProviderException {
		super();
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
	 */
	protected int getDefaultOutputLength() {
		// The minimum accepted truncation is max(80, 192), which is 192 bits.
		return 384;
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.ProxyMac#getMacName()
	 */
	protected String getMacName() {
		// This name is used as "Mac.HmacSHA384" when looking up the delegation provider.
		return "HmacSHA384";
	}

}
