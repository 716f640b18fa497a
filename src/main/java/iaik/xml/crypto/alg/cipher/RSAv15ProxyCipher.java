/*
 * Plain RSA proxy cipher that asks for the name "RSA" and inherits the buffering of update input
 * until doFinal.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

public class RSAv15ProxyCipher extends RSAProxyCipher {

	public RSAv15ProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		super();
	}

	protected String getCipherName() {
		return "RSA";
	}
}
