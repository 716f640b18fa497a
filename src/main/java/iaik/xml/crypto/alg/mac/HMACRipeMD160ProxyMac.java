package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * This class wraps the HMAC/RipeMD160 algorithm.
 *
 */
public class HMACRipeMD160ProxyMac extends HMACProxyMac {

	/**
	 * Creates an instance of @see HMACRipeMD160ProxyMac.
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	public HMACRipeMD160ProxyMac() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
	 */
	protected int getDefaultOutputLength() {
		// Minimum truncated length is max(80, 80), which is 80 bits.
		return 160;
	}

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.ProxyMac#getMacName()
	 */
	protected String getMacName() {
		// This name must match what a registered provider lists under "Mac.HmacRipeMd160".
		return "HmacRipeMd160";
	}

}
