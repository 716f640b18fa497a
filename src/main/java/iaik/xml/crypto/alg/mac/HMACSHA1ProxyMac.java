package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * This class wraps the HMAC/SHA1 algorithm.
 * 
 */
public class HMACSHA1ProxyMac extends HMACProxyMac {

	/**
	 * Creates an instance of HMACSHA1ProxyMac.
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public HMACSHA1ProxyMac() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		super();
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.ProxyMac#getMacName()
	 */
	protected String getMacName() {
		// "HMAC/SHA" is the lookup name used for both the delegation-provider key and
		// Mac.getInstance.
		return "HMAC/SHA";
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
	 */
	protected int getDefaultOutputLength() {
		// The minimum accepted truncation is max(80, 160 / 2), which is 80 bits.
		return 160;
	}

}
