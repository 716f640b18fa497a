package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * This class wraps the HMAC/MD5 algorithm.
 *
 */
public class HMACMD5ProxyMac extends HMACProxyMac {

	/**
	 * Creates an instance of HMACMD5ProxyMac.
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public HMACMD5ProxyMac() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		// The superclass constructor may look up "HmacMD5" right away and throw if no provider has
		// it.
		super();
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.ProxyMac#getMacName()
	 */
	protected String getMacName() {
		// This name is used for the delegation-provider lookup as "Mac.HmacMD5" and for
		// Mac.getInstance.
		return "HmacMD5";
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
	 */
	protected int getDefaultOutputLength() {
		// Full HMAC-MD5 output; the minimum truncated length is max(80, 64), which is 80 bits.
		return 128;
	}

}
