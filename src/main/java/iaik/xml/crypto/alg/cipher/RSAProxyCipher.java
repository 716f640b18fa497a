/*
 * Buffers all input of update calls and hands it to the wrapped cipher in a single doFinal, so
 * update never produces output. The buffer lives as long as the object and is cleared after each
 * doFinal that succeeds or fails. In the output-array variant a ShortBufferException is the one
 * case that keeps the buffered input. Key size is the modulus length in bits.
 */
package iaik.xml.crypto.alg.cipher;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Base proxy cipher for RSA. Input passed to update is buffered and
 * processed as a whole on doFinal.
 */
public abstract class RSAProxyCipher extends ProxyCipher {

	// collects the input of update calls until doFinal
	ByteArrayOutputStream buffer;

	public RSAProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		super();
		buffer = new ByteArrayOutputStream();
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		// Reports 0 bytes written because output only appears on doFinal.
		buffer.write(input, inputOffset, inputLen);
		return 0;
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		buffer.write(input, inputOffset, inputLen);
		return null;
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		// An empty buffer means nothing was buffered, so the input goes straight through without
		// copying. Example: update with 10 bytes, then doFinal with 5, sends one 15-byte array to
		// the wrapped cipher.
		if (buffer.size() > 0) {
			if (inputLen != 0) {
				buffer.write(input, inputOffset, inputLen);
			}
			int ret;
			try {
				ret = super.engineDoFinal(buffer.toByteArray(), 0, buffer.size(), output, outputOffset);
			} catch (IllegalBlockSizeException | BadPaddingException e) {
				// A failed operation is over; only a ShortBufferException keeps the buffered input
				// for a repeated call with a larger output array.
				buffer.reset();
				throw e;
			}
			buffer.reset();
			return ret;
		}
		else {
			return super.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
		}
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		if (buffer.size() > 0) {
			if (inputLen != 0) {
				buffer.write(input, inputOffset, inputLen);
			}
			try {
				return super.engineDoFinal(buffer.toByteArray(), 0, buffer.size());
			} finally {
				// Cleared in finally, so the next operation starts empty whether or not this call
				// succeeded.
				buffer.reset();
			}
		}
		else {
			return super.engineDoFinal(input, inputOffset, inputLen);
		}
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		if (key instanceof RSAPublicKey) {
			// Example: a 2048-bit modulus gives 2048.
			return ((RSAPublicKey)key).getModulus().bitLength();
		}
		else if (key instanceof RSAPrivateKey) {
			return ((RSAPrivateKey)key).getModulus().bitLength();
		}
		else {
			throw new InvalidKeyException("Not a RSA key!");
		}
	}

}
