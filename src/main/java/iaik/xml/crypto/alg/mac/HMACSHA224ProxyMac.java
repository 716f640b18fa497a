package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * This class implements the HMAC/SHA2 algorithm with 224 bit digest.
 *
 */
public class HMACSHA224ProxyMac extends HMACProxyMac {

	/**
	 * Creates an instance of HMACSHA224ProxyMac.
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public HMACSHA224ProxyMac() throws NoSuchAlgorithmException,
    NoSuchProviderException {
		super();
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
	 */
	protected int getDefaultOutputLength() {
		// The minimum accepted truncation is max(80, 112), which is 112 bits.
		return 224;
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.ProxyMac#getMacName()
	 */
	protected String getMacName() {
		// This name is used as "Mac.HmacSHA224" when looking up the delegation provider.
		return "HmacSHA224";
	}

}
