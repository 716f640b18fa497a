package iaik.xml.crypto.alg.mac;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.spec.HMACParameterSpec;

/**
 * Base class for all wrappers for MAC/HMAC algorithms.
 * 
 */
public abstract class HMACProxyMac extends ProxyMac {

	/**
	 * Output length in bits; it starts at the subclass default and may be lowered by engineInit.
	 */
	protected int outputLength_;
	
	/**
	 * Creates an instance of HMACProxyMac.
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	protected HMACProxyMac() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		super();
		
		// This calls a subclass override while the object is still being built, so overrides must
		// not rely on subclass fields.
		outputLength_ = getDefaultOutputLength();
	}

	/**
	 * 
	 * @return the default output length in bits.
	 */
	protected abstract int getDefaultOutputLength();

	/**
	 * 
	 * @see iaik.xml.crypto.alg.mac.ProxyMac#engineInit(java.security.Key, java.security.spec.AlgorithmParameterSpec)
	 */
	protected void engineInit(Key key, AlgorithmParameterSpec parameterSpec)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Any other spec type, null included, leaves the current length unchanged and goes
		// straight to the wrapped Mac.
		if (parameterSpec instanceof HMACParameterSpec) {
			int outputLength = ((HMACParameterSpec) parameterSpec)
					.getOutputLength();

			if (outputLength <= 0) {
				throw new InvalidAlgorithmParameterException(
						"HMACOutputLength cannot be <= 0");
			}

			// For example, SHA-256 gives max(80, 128) = 128, and SHA-1 gives max(80, 80) = 80. The
			// upper bound is the hash length.
			int minLength = Math.max(80, getDefaultOutputLength() / 2);
			if (outputLength < minLength) {
				throw new InvalidAlgorithmParameterException(
						"HMACOutputLength cannot be < " + minLength);
			}
			if (outputLength > getDefaultOutputLength()) {
				throw new InvalidAlgorithmParameterException(
						"HMACOutputLength cannot be > " + getDefaultOutputLength());
			}

			outputLength_ = outputLength;
		}

		// The output length is applied here on doFinal; the wrapped Mac gets no parameters.
		super.engineInit(key, parameterSpec instanceof HMACParameterSpec ? null : parameterSpec);
	}

	/**
	 * @return the length in bytes of the MAC value that engineDoFinal returns.
	 * @see iaik.xml.crypto.alg.mac.ProxyMac#engineGetMacLength()
	 */
	protected int engineGetMacLength() {
		return (outputLength_ + 7) / 8;
	}

	/**
	 * This calculates the MAC value. In the case of the HMAC algorithm the result
	 * is cast to the output length specified in the HMACParameterSpec which was
	 * used to initialize the underlying Mac object.
	 * 
	 * @see iaik.xml.crypto.alg.mac.ProxyMac#engineDoFinal()
	 */
	protected byte[] engineDoFinal() {
		byte[] value = super.engineDoFinal();

		// calculate length in bytes
		int remainingBits = (8 - outputLength_ % 8) % 8;
		// For example, 83 bits gives remainingBits = 5 and length = (83 + 5) / 8 = 11 bytes.
		int length = (outputLength_ + remainingBits) / 8;		

		// cast to full byte
		if (remainingBits != 0) {
			// The mask keeps the high 8 - remainingBits bits. With 5 remaining bits the mask is
			// 0xE0, which keeps the top 3 bits of the last byte.
			int mask = 0xFF << remainingBits;

			// copy before modification
			value = (byte[]) value.clone();

			// cast last byte
			value[length - 1] = (byte) (value[length - 1] & mask);
		}

		// shorten to desired length;
		byte[] res = new byte[length];
		// The copy drops the bytes beyond the configured length; the full-length case returns an
		// exact copy.
		System.arraycopy(value, 0, res, 0, length);

		// Repeated calls re-truncate each new result, because outputLength_ is kept across resets.
		return res;
	}

}
