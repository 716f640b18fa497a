/*
 * Wraps and unwraps a key with two chained DESede CBC passes, keeping an 8-byte SHA-based checksum
 * and a random IV inside the wrapped result. The constructor, or the first engineInit when late
 * instantiation is on, obtains both underlying ciphers. engineInit records the mode and key and
 * sets the IVs. engineUpdate only collects bytes in buffer_, and engineDoFinal does all the work,
 * either appending the checksum and running cipher1_ then cipher2_, or undoing both layers and
 * checking the checksum. engineWrap and engineUnwrap both go through engineDoFinal, so a
 * successful init must come before any of them.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.security.cipher.DESKeyGenerator;
import iaik.security.md.SHA;
import iaik.security.random.SHA1Random;
import iaik.utils.CriticalObject;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.NoSuchAlgorithmRuntimeException;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Implements the CMS Triple-DES key wrapping scheme on top of two
 * DESede/CBC/NoPadding ciphers.
 */
public class DESedeKWProxyCipher extends CipherSpi {

	/**
	 * Length in bytes of the checksum appended to the key, also used as the length of the inner IV
	 * recovered on unwrap.
	 */
	public final int CKS_LENGTH = 8;

    /** The secure random. */
    protected SecureRandom secureRandom_;
    
    /** The buffer. */
    protected ByteArrayOutputStream buffer_;

	/** The cipher1. */
    protected Cipher cipher1_;

    /** The cipher2. */
    protected Cipher cipher2_;
    
	/** The opmode_ */
	protected int opmode_;
	/**
	 * Kept because unwrapping has to initialize cipher2_ again inside engineDoFinal, once the
	 * inner IV has been decrypted.
	 */
	protected Key key_;

    /** The Constant CMS_KEY_WRAP_IV. */
    public static final byte[] CMS_KEY_WRAP_IV = { (byte) 0x4a, (byte) 0xdd, 
        (byte) 0xa2, (byte) 0x2c, (byte) 0x79, (byte) 0xe8, (byte) 0x21, (byte) 0x05 };
    
    /**
     * Instantiates a new dE sede kw proxy cipher.
     * @throws NoSuchPaddingException 
     * @throws NoSuchProviderException 
     * @throws NoSuchAlgorithmException 
     */
    public DESedeKWProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    	// With late instantiation, the ciphers are fetched on the first engineInit through
    	// initCipherForMode, with a purpose derived from the mode.
    	if (!XSecProvider.lateAlgorithmProxyInstantiation()) {
    		getInstanceUncaught(null);
    	}
        // Fallback source for the random inner IV when engineInit gets no SecureRandom.
        this.secureRandom_ = new SHA1Random();
        this.buffer_ = new ByteArrayOutputStream();
    }

    /**
     * Prefers the delegation provider registered for this transformation and purpose, then falls
     * back to the default provider lookup for any cipher still unset.
     */
    protected void getInstanceUncaught(XSecProvider.Purpose purpose)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException {
		
		String cipherAlg = "DESede/CBC/NoPadding";
        Provider delegation = XSecProvider.getDelegationProvider("Cipher." + cipherAlg, purpose);
		if (delegation != null) {
			try {
				cipher1_ = Cipher.getInstance(cipherAlg, delegation);
				cipher2_ = Cipher.getInstance(cipherAlg, delegation);
			} catch (NoSuchMethodError e) {
				// If the overload taking a Provider object cannot be linked at runtime, the same
				// provider is looked up by its name instead.
				cipher1_ = Cipher.getInstance(cipherAlg, delegation.getName());
				cipher2_ = Cipher.getInstance(cipherAlg, delegation.getName());
				
			}
		}
		// Reached with null ciphers only when no delegation provider is configured, since a
		// failing delegated lookup throws before this point.
		if (cipher1_ == null) {
			cipher1_ = Cipher.getInstance(cipherAlg);
		}
		if (cipher2_ == null) {
			cipher2_ = Cipher.getInstance(cipherAlg);
		}
	}

	/**
     * Ensure instance.
     */
    protected void getInstance(XSecProvider.Purpose purpose) {
    	
        // Returns early, so the ciphers are fetched once per object and the purpose only matters
        // on the first call.
        if (cipher1_ != null && cipher2_ != null) {
        	return;
        }
        try {
        	getInstanceUncaught(purpose);
        } catch (NoSuchProviderException e) {
            // The checked lookup exceptions are rethrown unchecked, because the engineInit
            // overloads cannot declare them.
            throw new NoSuchAlgorithmRuntimeException
                ("Delegation provider not registered, any more.", e);
        } catch (NoSuchPaddingException e) {
            throw new NoSuchAlgorithmRuntimeException
                ("No such padding.", e);
        } catch (NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmRuntimeException
                ("No such algorithm.", e);
        }
    }


	/**
	 * Maps encrypt and wrap to the ENCRYPT purpose and decrypt and unwrap to DECRYPT; any other
	 * mode value fetches nothing.
	 */
	private void initCipherForMode(int opmode) {
		switch (opmode) {
		case Cipher.ENCRYPT_MODE:
		case Cipher.WRAP_MODE:
			getInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
			break;
		case Cipher.DECRYPT_MODE:
		case Cipher.UNWRAP_MODE:
			getInstance(XSecProvider.Purpose.CipherPurpose.DECRYPT);
			break;
		}		
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		if (cipher1_ == null || cipher2_ == null) {
			initCipherForMode(opmode);
		}
		// The raw mode is stored before it is normalized below, so engineDoFinal tests for both
		// ENCRYPT_MODE and WRAP_MODE.
		this.opmode_ = opmode;
		this.key_ = key;
		
	    // The underlying ciphers are plain CBC ciphers, so wrap and unwrap are run as encrypt and
	    // decrypt.
	    switch (opmode) {
	    case Cipher.WRAP_MODE:
	        opmode = Cipher.ENCRYPT_MODE;
	        break;
	    case Cipher.UNWRAP_MODE:
	        opmode = Cipher.DECRYPT_MODE;
	        break;
	    }
	    
	    // Any AlgorithmParameters object is rejected, in every mode.
	    if (params != null) {
	    	throw new InvalidAlgorithmParameterException("AlgorithmParameters '"
                + params.getClass() + "' not supported.");
	    }
	    
	    // Encryption uses a fresh random 8-byte IV (one DES block) for the inner pass and the
	    // fixed CMS_KEY_WRAP_IV for the outer pass. Decryption first undoes the outer pass, so at
	    // this point it only needs cipher1_ with the fixed IV.
	    if (opmode == Cipher.ENCRYPT_MODE) {
	        byte[] iv;
	        if (random != null) {
	            iv = new byte[8];
	            random.nextBytes(iv);
	        }
	        else {
	            iv = new byte[8];
	            (this.secureRandom_).nextBytes(iv);
	        }
	        cipher1_.init(opmode, key, new IvParameterSpec(iv));
	        cipher2_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
	    }
	    else {
	        cipher1_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
	    }
	}

	/**
	 * Same as the AlgorithmParameters overload, except that in encrypt mode a given
	 * IvParameterSpec becomes the inner IV in place of a random one. Any other spec type, or any
	 * spec at all in decrypt mode, is rejected.
	 */
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (cipher1_ == null || cipher2_ == null) {
			initCipherForMode(opmode);
		}
		this.opmode_ = opmode;
		this.key_ = key;
		
	    switch (opmode) {
	    case Cipher.WRAP_MODE:
	        opmode = Cipher.ENCRYPT_MODE;
	        break;
	    case Cipher.UNWRAP_MODE:
	    	opmode = Cipher.DECRYPT_MODE;
	        break;
	    }
	    
	    if (opmode == Cipher.ENCRYPT_MODE) {
	    	if (params != null) {
		    	if (!(params instanceof IvParameterSpec)) {
			    	throw new InvalidAlgorithmParameterException("AlgorithmParameters '"
		                + params.getClass() + "' not supported.");
		    	}
		        cipher1_.init(opmode, key, params);
	    	} else {
	            byte[] iv;
	            if (random != null) {
	                iv = new byte[8];
	                random.nextBytes(iv);
	            }
	            else {
	                iv = new byte[8];
	                (this.secureRandom_).nextBytes(iv);
	            }
		        cipher1_.init(opmode, key, new IvParameterSpec(iv));
	        }
	        // The outer pass always uses the fixed IV, whatever spec was given.
	        cipher2_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
	    }
	    else {
	    	if (params != null) {
	    		throw new InvalidAlgorithmParameterException("AlgorithmParameters '"
                	+ params.getClass() + "' not supported.");
	    	}
	        cipher1_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
	    }
	}
	
    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
     *      java.security.SecureRandom)
     */
    protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
    	
		// Same IV handling as the other overloads, with no caller parameters.
		if (cipher1_ == null || cipher2_ == null) {
			initCipherForMode(opmode);
		}
		this.opmode_ = opmode;
		this.key_ = key;
		
		switch (opmode) {
		case Cipher.WRAP_MODE:
			opmode = Cipher.ENCRYPT_MODE;
			break;
		case Cipher.UNWRAP_MODE:
			opmode = Cipher.DECRYPT_MODE;
			break;
		}
		
		try {
			if (opmode == Cipher.ENCRYPT_MODE) {
				byte[] iv;
				if (random != null) {
					iv = new byte[8];
					random.nextBytes(iv);
				} else {
					iv = new byte[8];
					(this.secureRandom_).nextBytes(iv);
				}
				cipher1_.init(opmode, key, new IvParameterSpec(iv));
				cipher2_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
			} else {
				cipher1_.init(opmode, key, new IvParameterSpec(CMS_KEY_WRAP_IV));
			}
		} catch(InvalidAlgorithmParameterException e) {
			// This signature allows only InvalidKeyException, so the parameter failure is thrown
			// as an unchecked exception whose getCause returns the original.
			throw new RuntimeException(e.getMessage()) 
				{ private final InvalidAlgorithmParameterException cause = e; 
				public Throwable getCause() { return cause; } };
		}
	}

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {

        // No mode can be set
        throw new NoSuchAlgorithmException("Mode " + mode + " not supported.");
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineSetPadding(java.lang.String)
     */
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {

        // No padding can be set
        throw new NoSuchPaddingException("Padding " + padding
            + " not supported.");
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineGetBlockSize()
     */
    protected int engineGetBlockSize() {

        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
     */
    protected int engineGetOutputSize(int inputLen) {

        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineGetIV()
     */
    protected byte[] engineGetIV() {

    	// This checks only that both ciphers were fetched, not that they were initialized.
    	if (cipher1_ == null || cipher2_ == null) {
    		throw new IllegalStateException("Cipher not initialized");
    	}
        // In encrypt mode this is the inner IV, random or caller-given; after a decrypt init it is
        // the fixed CMS_KEY_WRAP_IV.
        return this.cipher1_.getIV();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineGetParameters()
     */
    protected AlgorithmParameters engineGetParameters() {

        // No parameters object is produced; the inner IV travels inside the wrapped output.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset) throws ShortBufferException {
    	// Only buffers the data and reports zero bytes written; all processing waits for
    	// engineDoFinal.
    	buffer_.write(input, inputOffset, inputLen);
        return 0;
    }

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		buffer_.write(input, inputOffset, inputLen);
		return null;
	}

    protected int engineDoFinal(byte[] input, int inputOff, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		// Runs the array-returning engineDoFinal, then copies its result into the caller's array.
		byte[] result = engineDoFinal(input, inputOff, inputLen);
		if (result == null) {
			return 0;
		}
		// The room is counted from outputOffset to the end of output.
		if (result.length > output.length - outputOffset) {
			throw new ShortBufferException();
		}
		System.arraycopy(result, 0, output, outputOffset, result.length);
		return result.length;
	}
	
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    		throws IllegalBlockSizeException, BadPaddingException {
		// The buffered update data and the given range together must fill whole 8-byte blocks;
		// no input (doFinal without arguments) finishes the buffered data alone.
		if (input == null) {
			input = new byte[0];
		}
		if ((this.buffer_.size() + inputLen) % 8 != 0) {
			throw new IllegalBlockSizeException();
		}
		if (this.opmode_ == Cipher.ENCRYPT_MODE || this.opmode_ == Cipher.WRAP_MODE) {
			byte[] tmp;
			// When nothing was buffered, the input range is used as is, and copied only if it is a
			// sub-range of the array.
			if (this.buffer_.size() == 0) {
				if (inputOffset != 0 || inputLen != input.length) {
					tmp = new byte[inputLen];
					System.arraycopy(input, inputOffset, tmp, 0, tmp.length);
				} else {
					tmp = input;
				}
			} else {
				this.buffer_.write(input, inputOffset, inputLen);
				tmp = this.buffer_.toByteArray();
				this.buffer_.reset();
			}
			// Builds key || first 8 digest bytes of the key; a 24-byte key gives 32 bytes.
			byte[] CKS = new byte[tmp.length + CKS_LENGTH];
			System.arraycopy(tmp, 0, CKS, 0, tmp.length);
			sha1Copy(tmp, CKS, tmp.length, CKS_LENGTH);
			// Inner pass with the inner IV: 32 bytes in, 32 out, since NoPadding keeps the length.
			byte[] ciphertext = this.cipher1_.doFinal(CKS);
			// The inner IV is put in front of the inner ciphertext, 8 + 32 = 40 bytes, and the
			// whole array is reversed before the outer pass with the fixed IV, which also yields
			// 40 bytes.
			byte[] iv = this.cipher1_.getIV();
			byte[] cmsEncode = new byte[ciphertext.length + iv.length];
			System.arraycopy(iv, 0, cmsEncode, 0, iv.length);
			System.arraycopy(ciphertext, 0, cmsEncode, iv.length, ciphertext.length);
			// reverse
			CryptoUtils.reverseArray(cmsEncode, 0, cmsEncode.length);
			// encrypt
			byte[] wrappedKey = this.cipher2_.doFinal(cmsEncode);
			// Once the wrapped key exists, the working arrays holding the key and its checksum are
			// passed to CriticalObject.destroy.
			CriticalObject.destroy(tmp);
			CriticalObject.destroy(CKS);
			CriticalObject.destroy(ciphertext);
			return wrappedKey;
		} else {
			// Unwrapping joins the buffered bytes and the final input, then removes the outer
			// layer with the fixed IV: 40 bytes in, 40 out.
			this.buffer_.write(input, inputOffset, inputLen);
			byte[] decompressedKey = cipher1_.doFinal(this.buffer_.toByteArray());
			this.buffer_.reset();
			// The IV and the checksum take 8 bytes each, so a shorter wrapped key holds no key.
			if (decompressedKey.length < 2 * CKS_LENGTH) {
				throw new IllegalBlockSizeException("Could not unwrap key: wrapped key too short!");
			}
			// Undoes the reversal done while wrapping, so the inner IV comes first again.
			CryptoUtils.reverseArray(decompressedKey, 0, decompressedKey.length);
			byte[] iv = new byte[CKS_LENGTH];
			// Whatever follows the 8-byte IV is the inner ciphertext, so a 40-byte wrapped key
			// leaves 32 bytes here.
			byte[] kpk = new byte[decompressedKey.length - iv.length];
			// The first 8 bytes are the inner IV; the rest is the inner ciphertext.
			System.arraycopy(decompressedKey, 0, iv, 0, iv.length);
			System.arraycopy(decompressedKey, iv.length, kpk, 0, kpk.length);
			//now decrypt kpk
			try {
				// cipher2_ is initialized here for decryption, on every unwrap, because the inner
				// IV is known only now; it uses the key stored by engineInit.
				this.cipher2_.init(Cipher.DECRYPT_MODE, this.key_, new IvParameterSpec(iv));
			} catch (InvalidAlgorithmParameterException e) {
				// The checked init failures become RuntimeExceptions that carry only the message.
				throw new RuntimeException(e.getMessage());
			} catch (InvalidKeyException e) {
				throw new RuntimeException(e.getMessage());
			}
			// The inner decrypt gives key || checksum, so 32 bytes give a 24-byte key.
			byte[] decryptedKpk = cipher2_.doFinal(kpk);
			byte[] unwrappedKey = new byte[decryptedKpk.length - CKS_LENGTH];
			System.arraycopy(decryptedKpk, 0, unwrappedKey, 0, unwrappedKey.length);
			// The first 8 bytes of kpk are reused as scratch space for the recomputed checksum.
			sha1Copy(unwrappedKey, kpk, 0, CKS_LENGTH);
			// Compares that checksum with the last 8 decrypted bytes. A wrong key-encryption key
			// or altered data makes them differ and raises BadPaddingException.
			if (!CryptoUtils.equalsBlock(kpk, 0, decryptedKpk, unwrappedKey.length, CKS_LENGTH)) {
				throw new BadPaddingException("Could not unwrap key: CMS checksum error!");
			}
			CriticalObject.destroy(iv);
			CriticalObject.destroy(kpk);
			CriticalObject.destroy(decryptedKpk);
			return unwrappedKey;
		}
    }

    /*
	 * (non-Javadoc)
	 * 
	 * @see javax.crypto.CipherSpi#engineGetKeySize(java.security.Key)
	 */
	protected int engineGetKeySize(Key key)
			throws InvalidKeyException {

		// Reports 168 bits for every key, without looking at it.
		return 168;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
	 */
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		// Null or non-block-aligned input is rejected before any decryption.
		if (wrappedKey == null || wrappedKey.length % 8 != 0) {
			throw new InvalidKeyException("The wrapped key length must be a multiple of 8.");
		}
		byte[] result;
		try {
			// Which branch engineDoFinal takes depends on the opmode_ stored by engineInit.
			result = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (IllegalBlockSizeException e) {
			// An anonymous subclass keeps the original exception available through getCause.
			throw new InvalidKeyException(e.getMessage()) {
				private final IllegalBlockSizeException cause = e;
				public Throwable getCause() { return cause; }
			};
		} catch (BadPaddingException e) {
			throw new InvalidKeyException(e.getMessage()) {
				private final BadPaddingException cause = e;
				public Throwable getCause() { return cause; }
			};
		}
		
		// For Triple-DES names, the unwrapped bytes must be exactly 24 bytes, and each of the
		// three 8-byte DES keys must have odd parity.
		if ("DESede".equals(wrappedKeyAlgorithm) || 
				"http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(wrappedKeyAlgorithm)) {
			if (result.length != 24) {
				throw new InvalidKeyException("Invalid TripleDESKey; wrong length.");
			}
			for (int i = 0; i < 3; i++) {
				if (!DESKeyGenerator.checkParity(result, i * 8, true)) {
					throw new InvalidKeyException("TripleDESKey not (odd) parity adjusted.");
				}
			}
		}
		return Util.decodeKey(wrappedKeyType, wrappedKeyAlgorithm, result);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
	 */
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		// A key with no encoding, or an empty one, cannot be wrapped.
		byte[] key_bits = key.getEncoded();
		if (key_bits == null || key_bits.length == 0) {
			throw new InvalidKeyException("Failed to encode key.");
		}
		if (key_bits.length % 8 != 0) {
			throw new InvalidKeyException("The key length must be a multiple of 8.");
		}
		byte[] inputKey;
		// Triple-DES keys are first expanded to 24 parity-adjusted bytes; any other key is wrapped
		// as its encoded bytes.
		if (!"DESede".equals(key.getAlgorithm()) 
				&& !"http://www.w3.org/2001/04/xmlenc#tripledes-cbc".equals(key.getAlgorithm())) {
			inputKey = key_bits;
		} else {
			inputKey = expandToTripleDes(key);
		}
		try {
			// Block-size and padding failures from engineDoFinal are reported as
			// InvalidKeyException with the same message.
			return engineDoFinal(inputKey, 0, inputKey.length);
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException(e.getMessage());
		} catch (BadPaddingException e) {
			throw new InvalidKeyException(e.getMessage());
		}
	}
	
    /**
     * A 16-byte key K1||K2 becomes K1||K2||K1 and a 24-byte key is copied as is; any other length
     * is rejected, and the key format must be RAW.
     */
    private byte[] expandToTripleDes(Key key) throws InvalidKeyException {
    	// expand a 16 byte key to 24 bytes
		byte[] key_bits = key.getEncoded();
		if (!key.getFormat().equals("RAW")) {
			throw new InvalidKeyException("Content encryption key format must be RAW");
		}
		byte[] input = new byte[24];
		if (key_bits.length == 16) {
			System.arraycopy(key_bits, 0, input, 0, 16);
			System.arraycopy(key_bits, 0, input, 16, 8);
		} else if (key_bits.length == 24){
			System.arraycopy(key_bits, 0, input, 0, 24);
		} else {
			throw new InvalidKeyException("Triple-DES content encryption key must be 16 or 24 bytes long!");
		}
		// adjust the parity bits
		DESKeyGenerator.adjustParity(input, 0);
		DESKeyGenerator.adjustParity(input, 8);
		DESKeyGenerator.adjustParity(input, 16);
		return input;
    }

    /**
     * This assumes a digest length of 160 bit, i.e. 20 bytes. 
     * 
     * @param clearText the cleartext, whose hash is computed;
     * @param buffer the array to copy the hash to;
     * @param offset the offset in the result buffer;
     * @param length the number of bytes to copy to the result array.
     */
    private void sha1Copy(byte[] clearText, byte[] buffer, int offset, int length) {
    	// A negative length falls back to the 8-byte checksum length.
    	if (length < 0) {
    		length = 8;
    	}
    	// At most the 20 bytes of the SHA-1 digest can be copied.
    	if (length > 20) {
    		throw new IndexOutOfBoundsException("Only 20 bytes available from SHA-1!");
    	}
    	MessageDigest kpkSha1;
		// A new digest object is made on every call, so calls share no digest state.
		kpkSha1 = new SHA();
    	byte[] dgstValue = kpkSha1.digest(clearText);
		System.arraycopy(dgstValue, 0, buffer, offset, length);
    }

}
