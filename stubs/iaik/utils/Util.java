// Stand-in for the vendor's iaik.utils.Util, written from this project's callers; hands on to the JDK.
package iaik.utils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small conversions used by the library.
 */
public final class Util {

    private Util() {
    }

    /**
     * Hex encoding without separators, e.g. {1, 0xab} gives "01ab".
     */
    public static String toString(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Builds a key from its encoding: a {@link SecretKeySpec} for {@link Cipher#SECRET_KEY}, an
     * X.509 (public) or PKCS#8 (private) encoding through the KeyFactory of the algorithm.
     *
     * @param keyType Cipher.SECRET_KEY, Cipher.PUBLIC_KEY or Cipher.PRIVATE_KEY
     * @throws InvalidKeyException if the type is unknown or the encoding is rejected
     * @throws NoSuchAlgorithmException if no KeyFactory serves the algorithm
     */
    public static Key decodeKey(int keyType, String algorithm, byte[] encoded)
        throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            switch (keyType) {
            case Cipher.SECRET_KEY:
                return new SecretKeySpec(encoded, algorithm);
            case Cipher.PUBLIC_KEY:
                return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
            case Cipher.PRIVATE_KEY:
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
            default:
                throw new InvalidKeyException("Unknown key type " + keyType);
            }
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }
}
