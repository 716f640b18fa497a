/*
 * Forwards every CipherSpi operation to one javax.crypto.Cipher, cipher_, fetched for the
 * transformation a subclass returns from getCipherName. cipher_ is fetched in the constructor, or
 * with late instantiation on the first engineInit, where getInstance turns the mode into an
 * encrypt or decrypt purpose that steers the choice of delegation provider. Every other engine
 * method needs cipher_ to exist and throws IllegalStateException if it does not. Mode and padding
 * come only from the transformation name, so attempts to set them are ignored.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.xml.crypto.XSecProvider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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

/**
 * Abstract base class for proxy Ciphers.
 */
public abstract class ProxyCipher extends CipherSpi {

    /** The actual cipher. */
    protected Cipher cipher_;

    /**
     * Create the Cipher.
     * @throws NoSuchPaddingException 
     * @throws NoSuchProviderException 
     * @throws NoSuchAlgorithmException 
     */
    public ProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
    	// getCipherName runs here, during construction and before any subclass fields are set, so
    	// its result must not depend on them.
    	if (!XSecProvider.lateAlgorithmProxyInstantiation()) {
    		getAlgorithmInstanceUncaught(null);
    	}
    }

    /**
     * Get instance.
     * @param purpose the purpose used to choose the delegation provider, may be null
     * @throws NoSuchPaddingException 
     * @throws NoSuchAlgorithmException 
     * @throws NoSuchProviderException 
     */
    protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose purpose)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			NoSuchPaddingException {

		// The name is fetched once per lookup and used both for the provider key and for
		// getInstance.
		String cipherAlg = getCipherName();
        Provider delegation = XSecProvider.getDelegationProvider("Cipher." + cipherAlg, purpose);
		if (delegation != null) {
			try {
				cipher_ = Cipher.getInstance(cipherAlg, delegation);
			} catch (NoSuchMethodError e) {
				// If the overload taking a Provider object cannot be linked at runtime, the
				// provider is looked up by its name instead.
				cipher_ = Cipher.getInstance(cipherAlg, delegation.getName());
			}
		}
		// Reached with a null cipher only when no delegation provider is configured; a failing
		// delegated lookup throws before this point.
		if (cipher_ == null) {
			cipher_ = Cipher.getInstance(cipherAlg);
		}
    }

    /**
     * Name of the cipher that shall be wrapped.
     * @return String
     */
    protected abstract String getCipherName();
    
    /**
     * Ensure instance.
     * @param purpose the purpose used to choose the delegation provider
     */
    protected void getAlgorithmInstance(XSecProvider.Purpose purpose) {
        // Returns early, so one cipher serves the object for its whole life and the purpose
        // matters only on the first fetch.
        if (cipher_ != null) {
        	return;
        }
        try {
        	getAlgorithmInstanceUncaught(purpose);
        } catch (NoSuchProviderException e) {
            // engineInit cannot declare these checked exceptions, so each is thrown unchecked,
            // with getCause returning the original.
            throw new RuntimeException
                ("Delegation provider not registered, any more.") {
                	private final NoSuchProviderException cause = e;
    				public Throwable getCause() { return cause; }
            	};
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e.getMessage()) {
            	private final NoSuchPaddingException cause = e;
				public Throwable getCause() { return cause; }
        	};
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage()) {
            	private final NoSuchAlgorithmException cause = e;
				public Throwable getCause() { return cause; }
        	};
        }
    }

    /**
     * Get instance.
     */
    protected void getInstance(int opmode) {
        // Mode values other than the four named here fetch nothing, leaving cipher_ null.
        switch (opmode) {
        case Cipher.ENCRYPT_MODE:
        case Cipher.WRAP_MODE:
            getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
            break;
        case Cipher.DECRYPT_MODE:
        case Cipher.UNWRAP_MODE:
            getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.DECRYPT);
            break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {

        // Ignored; the mode is given by the cipher name
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineSetPadding(java.lang.String)
     */
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException {
        // Ignored; the padding is given by the cipher name
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineGetBlockSize()
     */
    protected int engineGetBlockSize() {
        // Without a fetched cipher there is no transformation to report a block size for.
        if (cipher_ == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        return cipher_.getBlockSize();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
     */
    protected int engineGetOutputSize(int inputLen) {
        if (cipher_ == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        return cipher_.getOutputSize(inputLen);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineGetIV()
     */
    protected byte[] engineGetIV() {
        if (cipher_ == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        return cipher_.getIV();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineGetParameters()
     */
    protected AlgorithmParameters engineGetParameters() {
        if (cipher_ == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        return cipher_.getParameters();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
     *      java.security.SecureRandom)
     */
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException {
        if (cipher_ == null) {
            getInstance(opmode);
        }
        // The caller's random source goes straight to the underlying cipher, which makes any IV it
        // needs.
        cipher_.init(opmode, key, random);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
     *      java.security.spec.AlgorithmParameterSpec,
     *      java.security.SecureRandom)
     */
    protected void engineInit(int opmode, Key key,
        AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (cipher_ == null) {
            getInstance(opmode);
        }
        // Parameters are passed through unchanged, so which specs are accepted is up to the
        // underlying cipher.
        cipher_.init(opmode, key, params, random);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
     *      java.security.AlgorithmParameters, java.security.SecureRandom)
     */
    protected void engineInit(int opmode, Key key,
        AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (cipher_ == null) {
            getInstance(opmode);
        }
        cipher_.init(opmode, key, params, random);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        if (cipher_ == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        // The underlying cipher keeps all partial-block state between updates; this class holds
        // none.
        return cipher_.update(input, inputOffset, inputLen);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset) throws ShortBufferException {
        if (cipher_ == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        return cipher_.update(input, inputOffset, inputLen, output, outputOffset);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        if (cipher_ == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        // A null input array finishes only the data already given to update.
        return input == null ? cipher_.doFinal() : cipher_.doFinal(input,
            inputOffset, inputLen);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
     */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset) throws ShortBufferException,
        IllegalBlockSizeException, BadPaddingException {
        if (cipher_ == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        // The same null-input rule applies when writing into the caller's output array.
        return (input == null) ? cipher_.doFinal(output, outputOffset) : cipher_
            .doFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
        int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        if (cipher_ == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        // Wrapping and unwrapping are delegated too, so the underlying cipher must have been
        // initialized in the matching mode.
        return cipher_.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
        InvalidKeyException {
        if (cipher_ == null) {
            throw new IllegalStateException("Cipher not initialized");
        }
        return cipher_.wrap(key);
    }

}
