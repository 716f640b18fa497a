package iaik.xml.crypto.alg.cipher;

import iaik.utils.Util;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Proxy for a block cipher in a chaining mode as XML Encryption uses it: the IV, one block long,
 * comes in front of the cipher text. Encryption (and wrapping) chooses a random IV unless
 * parameters give one and writes it before the first cipher text; decryption (and unwrapping)
 * reads it from the first block of the input. Keys of any algorithm label (an XML algorithm URI,
 * "AES", ...) are handed to the delegate as keys of its own algorithm.
 */
public abstract class BlockCipherProxyCipher extends ProxyCipher {

    /** True when encrypting or wrapping, false when decrypting or unwrapping. */
    protected boolean encrypt_;

    /** The IV in use (encryption) or the one being read from the input (decryption). */
    protected byte[] iv_;

    /** Number of IV bytes written to the output (encryption) or read from the input (decryption). */
    protected int ivOff_;

    /** Key (in the delegate's algorithm) and random of the last init, for the decryption init. */
    protected Key key_;

    /** @see #key_ */
    protected SecureRandom random_;

    public BlockCipherProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {}

    /**
     * Initializes the delegate. Encryption uses the IV of <code>params</code> or a random one;
     * decryption takes no parameters, its IV is read from the input.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The delegate is looked up only on the first init; later inits reuse it.
        if (cipher_ == null) {
            getInstance(opmode);
        }
        // The part before the first slash of the cipher name, e.g. alg from alg/mode/padding.
        String alg = getCipherName().split("/")[0];
        // A key labelled with another algorithm, such as an XML URI, is copied by its encoding
        // into a SecretKeySpec of the delegate's algorithm; a key already in it is used as is.
        key_ = key == null || alg.equals(key.getAlgorithm()) ? key : new SecretKeySpec(key.getEncoded(), alg);
        random_ = random != null ? random : new SecureRandom();
        // Wrap and unwrap are doFinal over the encoded key, so they run the delegate in encrypt
        // and decrypt mode.
        encrypt_ = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
        // One block long, e.g. 8 bytes for DESede and 16 for AES.
        iv_ = new byte[cipher_.getBlockSize()];
        ivOff_ = 0;
        if (encrypt_) {
            if (params == null) {
                // The random IV is passed as the parameter; reading back getIV afterwards gives
                // the IV written in front of the cipher text, also when params supplied it.
                random_.nextBytes(iv_);
                params = new IvParameterSpec(iv_);
            }
            cipher_.init(Cipher.ENCRYPT_MODE, key_, params, random_);
            iv_ = cipher_.getIV();
        } else if (params != null) {
            // Decryption takes its IV from the first block of the input, so an IV given here is
            // refused.
            throw new InvalidAlgorithmParameterException("The IV is read from the cipher text.");
        } else {
            // checks the key; the IV read from the input replaces this placeholder
            cipher_.init(Cipher.DECRYPT_MODE, key_, new IvParameterSpec(iv_), random_);
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        try {
            // Null parameters stay null, so encryption picks a random IV and decryption is
            // allowed.
            engineInit(opmode, key, params == null ? null : params.getParameterSpec(IvParameterSpec.class), random);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(e);
        }
    }

    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        try {
            // The cast selects the AlgorithmParameterSpec overload, since a bare null would match
            // two overloads.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e);
        }
    }

    /** @return true once the IV of the current message is known */
    private boolean ivKnown() {
        // iv_ is null before any init; decryption knows the IV only once a full block has been
        // read.
        return iv_ != null && (encrypt_ || ivOff_ == iv_.length);
    }

    /** @return the IV, or null while it has not been read from the input */
    protected byte[] engineGetIV() {
        // A copy, so callers cannot change the IV in use.
        return ivKnown() ? iv_.clone() : null;
    }

    /** @return the delegate's parameters, or null while the IV has not been read from the input */
    protected AlgorithmParameters engineGetParameters() {
        return ivKnown() ? super.engineGetParameters() : null;
    }

    /** An upper bound, including the IV still to be written on encryption. */
    protected int engineGetOutputSize(int inputLen) {
        // Example: an 8-byte block and nothing written yet gives 8 plus the delegate's bound for
        // inputLen; on decryption the IV bytes still in the input are not subtracted.
        return (encrypt_ ? iv_.length - ivOff_ : 0) + super.engineGetOutputSize(inputLen);
    }

    /**
     * Encryption: writes the part of the IV not yet written to <code>out</code>. Decryption: reads
     * IV bytes from <code>in</code> and, once the IV is complete, initializes the delegate with it.
     *
     * @return the number of bytes written (encryption) or read (decryption)
     */
    private int moveIV(byte[] in, int off, int len, byte[] out, int outOff) throws ShortBufferException {
        // Checked before anything moves, so a too-short buffer leaves the IV state unchanged.
        if (out.length - outOff < engineGetOutputSize(len)) {
            throw new ShortBufferException();
        }
        // Encryption writes all remaining IV bytes at once; decryption reads at most what this
        // input holds. Example: 8-byte IV, 3 bytes read, 10 bytes input gives n = 5.
        int n = encrypt_ ? iv_.length - ivOff_ : Math.min(len, iv_.length - ivOff_);
        if (encrypt_) {
            System.arraycopy(iv_, ivOff_, out, outOff, n);
        } else {
            System.arraycopy(in, off, iv_, ivOff_, n);
        }
        ivOff_ += n;
        // n > 0 re-initializes the delegate only on the call that completes the IV, not on later
        // calls where ivOff_ already equals the length.
        if (!encrypt_ && n > 0 && ivOff_ == iv_.length) {
            try {
                cipher_.init(Cipher.DECRYPT_MODE, key_, new IvParameterSpec(iv_), random_);
            } catch (GeneralSecurityException e) {
                // moveIV can declare only ShortBufferException, so an init failure leaves
                // unchecked.
                throw new ProviderException(e);
            }
        }
        return n;
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException {
        int n = moveIV(input, inputOffset, inputLen, output, outputOffset);
        // Encryption writes cipher text after the n IV bytes; decryption skips the n IV bytes of
        // the input and writes from outputOffset.
        return encrypt_ ? n + cipher_.update(input, inputOffset, inputLen, output, outputOffset + n)
            : cipher_.update(input, inputOffset + n, inputLen - n, output, outputOffset);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        byte[] out = new byte[engineGetOutputSize(inputLen)];
        try {
            return Arrays.copyOf(out, engineUpdate(input, inputOffset, inputLen, out, 0));
        } catch (ShortBufferException e) {
            throw new ProviderException(e);
        }
    }

    /** A null input finishes with only the data already passed to update. */
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        if (input == null) {
            // An empty input makes moveIV write any unwritten IV on encryption and read nothing on
            // decryption.
            input = new byte[inputOffset = inputLen = 0];
        }
        int n = moveIV(input, inputOffset, inputLen, output, outputOffset);
        // Taken before the reset below, which the check needs.
        boolean ivComplete = ivOff_ == iv_.length;
        // the next message starts with its own IV
        ivOff_ = 0;
        // ivOff_ is reset before this throw, so a failed message leaves no half-read IV for the
        // next one.
        if (!ivComplete) {
            throw new IllegalBlockSizeException("Input shorter than the IV.");
        }
        // Even an empty message encrypts to the IV followed by the delegate's final output.
        return encrypt_ ? n + cipher_.doFinal(input, inputOffset, inputLen, output, outputOffset + n)
            : cipher_.doFinal(input, inputOffset + n, inputLen - n, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        byte[] out = new byte[engineGetOutputSize(inputLen)];
        try {
            return Arrays.copyOf(out, engineDoFinal(input, inputOffset, inputLen, out, 0));
        } catch (ShortBufferException e) {
            throw new ProviderException(e);
        }
    }

    /** Encrypts the encoded key, IV in front. */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] encoded = key.getEncoded();
        if (encoded == null) {
            throw new InvalidKeyException("Key cannot be encoded.");
        }
        try {
            // Wrapping is one whole message, so it ends the IV state as doFinal does.
            return engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException(e);
        }
    }

    /** Decrypts the wrapped key, IV in front, and decodes it. */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            // A wrapped key shorter than one block fails as IllegalBlockSizeException and reaches
            // the caller as InvalidKeyException.
            return Util.decodeKey(wrappedKeyType, wrappedKeyAlgorithm, engineDoFinal(wrappedKey, 0, wrappedKey.length));
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            throw new InvalidKeyException(e);
        }
    }
}
