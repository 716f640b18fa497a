/*
 * Names the DESede CBC transformation with ISO 10126 padding for the inherited proxy logic to look
 * up, and reports a fixed key size.
 */
package iaik.xml.crypto.alg.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

/**
 * Proxy cipher implementation for the DES EDE algorithm with ISO 10126 padding.
 */
public class DESedeProxyCipher extends BlockCipherProxyCipher {

    public DESedeProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {}

    /* (non-Javadoc)
     * @see iaik.xml.crypto.alg.cipher.BlockCipherProxyCipher#getCipherName()
     */
    protected String getCipherName() {
        return "DESede/CBC/ISO10126Padding";
    }

	/**
	 * Returns 168 for every key, which is three 56-bit DES keys.
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		return 168;
	}
}
