package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * This class implements the HMAC/SHA2 algorithm with 512 bit digest.
 *
 */
public class HMACSHA512ProxyMac extends HMACProxyMac {

	/**
	 * Creates an instance of HMACSHA512ProxyMac.
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public HMACSHA512ProxyMac() throws NoSuchAlgorithmException,
    NoSuchProviderException {
		super();
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
	 */
	protected int getDefaultOutputLength() {
		// The minimum accepted truncation is max(80, 256), which is 256 bits.
		return 512;
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.ProxyMac#getMacName()
	 */
	protected String getMacName() {
		// This name is used as "Mac.HmacSHA512" when looking up the delegation provider.
		return "HmacSHA512";
	}

}
