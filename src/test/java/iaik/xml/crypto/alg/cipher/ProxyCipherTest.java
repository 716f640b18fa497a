/*
 * Runs XML Encryption ciphers of XSecProvider, looked up under URL-encoded URIs. It covers
 * Triple-DES CBC with the IV in front of the cipher text, and Triple-DES key wrap with its
 * checksum. It also covers RSA key transport whose output the JDK's own RSA cipher must decrypt.
 * IAIK and Bouncy Castle are installed as further providers.
 */
package iaik.xml.crypto.alg.cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.DigestMethodImpl;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J3: XML Encryption ciphers through XSecProvider under their URL-encoded URIs.
 */
public class ProxyCipherTest {

  static final Provider XSEC = new XSecProvider();

  static final String ENC = "http://www.w3.org/2001/04/xmlenc#";

  @BeforeClass
  public static void installProviders() {
    Security.addProvider(XSEC);
    Security.addProvider(new IAIK());
    Security.addProvider(new BouncyCastleProvider());
  }

  static Cipher cipher(String uri) throws Exception {
    // URLEncoder turns ':', '/' and '#' into %3A, %2F and %23 and leaves '.' as it is, so
    // tripledes-cbc is looked up as http%3A%2F%2Fwww.w3.org%2F2001%2F04%2Fxmlenc%23tripledes-cbc.
    return Cipher.getInstance(URLEncoder.encode(ENC + uri, "UTF-8"), XSEC);
  }

  static SecretKey desedeKey() throws Exception {
    return KeyGenerator.getInstance("DESede").generateKey();
  }

  /**
   * tripledes-cbc puts the IV in front of the cipher text; decryption through a stream (as
   * EncryptionMethodImpl does) reads it back. The key is labelled with the URI.
   */
  @Test
  public void tripleDesCbc() throws Exception {
    // The same key bytes, relabelled with the cipher URI as the algorithm name.
    Key key = new SecretKeySpec(desedeKey().getEncoded(), ENC + "tripledes-cbc");
    byte[] plain = "twenty bytes of data".getBytes(StandardCharsets.UTF_8);
    Cipher enc = cipher("tripledes-cbc");
    enc.init(Cipher.ENCRYPT_MODE, key);
    byte[] encrypted = enc.doFinal(plain);
    // The 20-byte text pads to 24, the next multiple of the 8-byte block, and the 8-byte IV in
    // front makes 32.
    assertEquals(8 + 24, encrypted.length);
    assertArrayEquals(enc.getIV(), Arrays.copyOf(encrypted, 8));

    Cipher dec = cipher("tripledes-cbc");
    dec.init(Cipher.DECRYPT_MODE, key);
    // The decrypting cipher gets no IV in init, so it has to take the IV from the first 8 bytes of
    // the stream.
    try (CipherInputStream in = new CipherInputStream(new ByteArrayInputStream(encrypted), dec)) {
      assertArrayEquals(plain, in.readAllBytes());
    }
  }

  /** kw-tripledes wraps and unwraps a DESede key and refuses a wrapped key with a wrong checksum. */
  @Test
  public void tripleDesKeyWrap() throws Exception {
    SecretKey kek = desedeKey();
    SecretKey key = desedeKey();
    Cipher wrap = cipher("kw-tripledes");
    wrap.init(Cipher.WRAP_MODE, kek);
    byte[] wrapped = wrap.wrap(key);
    // 24 key bytes plus an 8-byte checksum make 32, and the 8-byte IV added by the wrap makes 40.
    assertEquals(40, wrapped.length);

    Cipher unwrap = cipher("kw-tripledes");
    unwrap.init(Cipher.UNWRAP_MODE, kek);
    // The unwrapped key is named by the tripledes-cbc URI here and by DESede in transport.
    assertArrayEquals(key.getEncoded(),
        unwrap.unwrap(wrapped, ENC + "tripledes-cbc", Cipher.SECRET_KEY).getEncoded());
    // decryption of data given in parts: by update, then a range of a larger array
    Cipher decrypt = cipher("kw-tripledes");
    decrypt.init(Cipher.DECRYPT_MODE, kek);
    decrypt.update(wrapped, 0, 16);
    // copyOfRange(wrapped, 15, 41) gives 26 bytes: wrapped[15], wrapped[16..39] and a zero pad.
    // Offset 1, length 24 is wrapped[16..39], which with the 16 bytes from update makes all 40, so
    // the extra first and last bytes must be ignored.
    assertArrayEquals(key.getEncoded(), decrypt.doFinal(Arrays.copyOfRange(wrapped, 15, 41), 1, 24));
    // Flips the lowest bit of byte 20; the unwrap cipher that already succeeded once is reused.
    wrapped[20] ^= 1;
    assertThrows(InvalidKeyException.class,
        () -> unwrap.unwrap(wrapped, ENC + "tripledes-cbc", Cipher.SECRET_KEY));
  }

  /** rsa-1_5 and rsa-oaep-mgf1p transport a key; the JDK's cipher with that padding reads it. */
  @Test
  public void rsaKeyTransport() throws Exception {
    KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    transport(pair, "rsa-1_5", null, "RSA/ECB/PKCS1Padding");
    // SHA-1 matches the JDK's OAEPWithSHA-1AndMGF1Padding, which by default uses MGF1 with SHA-1
    // and an empty label; this spec is given no label.
    transport(pair, "rsa-oaep-mgf1p",
        new RSAOAEPParameterSpec(new DigestMethodImpl(DigestMethod.SHA1, null)),
        "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");

    // input given by update, finished into an output array; a failed decryption leaves nothing behind
    byte[] secret = desedeKey().getEncoded(), out = new byte[256];
    Cipher enc = cipher("rsa-1_5");
    enc.init(Cipher.ENCRYPT_MODE, pair.getPublic());
    enc.update(secret);
    // doFinal writes the cipher text into out and returns its length, which trims the copy.
    byte[] encrypted = Arrays.copyOf(out, enc.doFinal(out, 0));
    Cipher dec = cipher("rsa-1_5");
    dec.init(Cipher.DECRYPT_MODE, pair.getPrivate());
    dec.update(new byte[256]);
    // 256 zero bytes decrypt to zero, which fails the padding check.
    assertThrows(BadPaddingException.class, () -> dec.doFinal());
    dec.update(encrypted);
    // Only encrypted is passed after the failure, so bytes left over from the failed call would
    // break this decryption.
    assertArrayEquals(secret, dec.doFinal());
  }

  /**
   * Wraps and unwraps with the XSEC cipher, then decrypts the same bytes with the JDK cipher
   * jdkName, so the wrapped form has to be plain RSA output with that padding.
   */
  private void transport(KeyPair pair, String uri, AlgorithmParameterSpec spec, String jdkName)
      throws Exception {
    SecretKey key = desedeKey();
    Cipher wrap = cipher(uri);
    wrap.init(Cipher.WRAP_MODE, pair.getPublic(), spec);
    byte[] wrapped = wrap.wrap(key);

    Cipher unwrap = cipher(uri);
    unwrap.init(Cipher.UNWRAP_MODE, pair.getPrivate(), spec);
    assertArrayEquals(uri, key.getEncoded(),
        unwrap.unwrap(wrapped, "DESede", Cipher.SECRET_KEY).getEncoded());
    Cipher jdk = Cipher.getInstance(jdkName);
    jdk.init(Cipher.DECRYPT_MODE, pair.getPrivate());
    assertArrayEquals(uri, key.getEncoded(), jdk.doFinal(wrapped));
  }
}
