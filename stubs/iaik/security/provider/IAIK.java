// Stand-in for the vendor's iaik.security.provider.IAIK, written from this project's callers; hands on to the JDK.
package iaik.security.provider;

import iaik.security.dh.ESDHPublicKey;
import iaik.security.dh.ESDHPublicKeySpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * A provider named "IAIK" serving only the JCA names this library asks for and the JDK lacks,
 * each handing on to a JDK implementation: Cipher "RSA/ECB/OAEP" (to "RSA/ECB/OAEPPadding"; it
 * takes an {@link iaik.pkcs.pkcs1.RSAOaepParameterSpec} as its OAEPParameterSpec), Mac "HMAC/SHA"
 * (to "HmacSHA1"), KeyFactory "ECDSA" (to "EC") and KeyFactory "ESDH" (to "DH", making
 * {@link ESDHPublicKey}s from {@link ESDHPublicKeySpec}s).
 */
public final class IAIK extends Provider {

    private static final long serialVersionUID = 1L;

    public IAIK() {
        // Only four services are put into this provider, and each hands on to a JDK
        // implementation, whereas the IAIK provider itself implements a broad range of ciphers,
        // digests, MACs, signatures and key factories on its own; asking this provider for any
        // other algorithm throws NoSuchAlgorithmException.
        super("IAIK", "1.0", "RSA/ECB/OAEP, HMAC/SHA, ECDSA and ESDH key factories, handed on to the JDK");
        put("Cipher.RSA/ECB/OAEP", OaepCipher.class.getName());
        put("Mac.HMAC/SHA", HmacSha1.class.getName());
        put("KeyFactory.ECDSA", EcKeyFactory.class.getName());
        put("KeyFactory.ESDH", EsdhKeyFactory.class.getName());
    }

    /** RSA with OAEP padding, handing on to the JDK's "RSA/ECB/OAEPPadding". */
    public static final class OaepCipher extends CipherSpi {

        private final Cipher cipher_;

        public OaepCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
            cipher_ = Cipher.getInstance("RSA/ECB/OAEPPadding");
        }

        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!"ECB".equalsIgnoreCase(mode)) {
                throw new NoSuchAlgorithmException(mode);
            }
        }

        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            if (!"OAEP".equalsIgnoreCase(padding)) {
                throw new NoSuchPaddingException(padding);
            }
        }

        protected int engineGetBlockSize() { return cipher_.getBlockSize(); }
        protected int engineGetOutputSize(int inputLen) { return cipher_.getOutputSize(inputLen); }
        protected byte[] engineGetIV() { return cipher_.getIV(); }
        protected AlgorithmParameters engineGetParameters() { return cipher_.getParameters(); }

        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher_.init(opmode, key, random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher_.init(opmode, key, params, random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher_.init(opmode, key, params, random);
        }

        protected byte[] engineUpdate(byte[] input, int off, int len) {
            return cipher_.update(input, off, len);
        }

        protected int engineUpdate(byte[] input, int off, int len, byte[] output, int outOff)
            throws ShortBufferException {
            return cipher_.update(input, off, len, output, outOff);
        }

        // Cipher.doFinal() without input arrives here as (null, 0, 0).
        protected byte[] engineDoFinal(byte[] input, int off, int len)
            throws IllegalBlockSizeException, BadPaddingException {
            return input == null ? cipher_.doFinal() : cipher_.doFinal(input, off, len);
        }

        protected int engineDoFinal(byte[] input, int off, int len, byte[] output, int outOff)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return input == null ? cipher_.doFinal(output, outOff) : cipher_.doFinal(input, off, len, output, outOff);
        }

        protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
            return cipher_.wrap(key);
        }

        protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
            return cipher_.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
        }
    }

    /** HMAC with SHA-1, handing on to the JDK's "HmacSHA1". */
    public static final class HmacSha1 extends MacSpi {

        private final Mac mac_;

        public HmacSha1() throws NoSuchAlgorithmException {
            mac_ = Mac.getInstance("HmacSHA1");
        }

        protected int engineGetMacLength() { return mac_.getMacLength(); }

        protected void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
            mac_.init(key, params);
        }

        protected void engineUpdate(byte input) { mac_.update(input); }
        protected void engineUpdate(byte[] input, int off, int len) { mac_.update(input, off, len); }
        protected byte[] engineDoFinal() { return mac_.doFinal(); }
        protected void engineReset() { mac_.reset(); }
    }

    /** A KeyFactory handing every call on to a JDK KeyFactory. */
    static class DelegatingKeyFactory extends KeyFactorySpi {

        final KeyFactory kf_;

        DelegatingKeyFactory(String algorithm) throws NoSuchAlgorithmException {
            kf_ = KeyFactory.getInstance(algorithm);
        }

        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            return kf_.generatePublic(spec);
        }

        protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
            return kf_.generatePrivate(spec);
        }

        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> specClass)
            throws InvalidKeySpecException {
            return kf_.getKeySpec(key, specClass);
        }

        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            return kf_.translateKey(key);
        }
    }

    /** ECDSA keys, handing on to the JDK's "EC" KeyFactory. */
    public static final class EcKeyFactory extends DelegatingKeyFactory {
        public EcKeyFactory() throws NoSuchAlgorithmException {
            super("EC");
        }
    }

    /**
     * X9.42 DH keys, handing on to the JDK's "DH" KeyFactory; an {@link ESDHPublicKeySpec} gives an
     * {@link ESDHPublicKey} that keeps q, seed and pgenCounter.
     */
    public static final class EsdhKeyFactory extends DelegatingKeyFactory {
        public EsdhKeyFactory() throws NoSuchAlgorithmException {
            super("DH");
        }

        protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
            return spec instanceof ESDHPublicKeySpec ? new ESDHPublicKey((ESDHPublicKeySpec) spec)
                : super.engineGeneratePublic(spec);
        }

        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            return key instanceof ESDHPublicKey ? key : super.engineTranslateKey(key);
        }
    }
}
