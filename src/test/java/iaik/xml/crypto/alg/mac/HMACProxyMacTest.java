/*
 * Compares HMACs served by XSecProvider under XML signature URIs with those of the plain JCA
 * names, using one key and one message. It also checks truncation by an HMACParameterSpec output
 * length in bits, its rounding up to whole bytes, and the lower bound the length must meet.
 */
package iaik.xml.crypto.alg.mac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J2: HMACs through XSecProvider under their XML URIs, with HMACOutputLength truncation.
 */
public class HMACProxyMacTest {

  static final Provider XSEC = new XSecProvider();

  static final byte[] DATA = "what do ya want for nothing?".getBytes(StandardCharsets.UTF_8);

  /**
   * One key object serves every algorithm; its algorithm label is the generic "HMAC".
   */
  static final SecretKeySpec KEY = new SecretKeySpec("Jefe".getBytes(StandardCharsets.UTF_8), "HMAC");

  @BeforeClass
  public static void installProviders() {
    Security.addProvider(XSEC);
    Security.addProvider(new IAIK());
    Security.addProvider(new BouncyCastleProvider());
  }

  /** Each HMAC URI gives the MAC of the delegate's own algorithm. */
  @Test
  public void macEqualsDelegate() throws Exception {
    // Prefix for the URIs that have no SignatureMethod constant.
    String more = "http://www.w3.org/2001/04/xmldsig-more#";
    String[][] table = {
      { SignatureMethod.HMAC_SHA1, "HmacSHA1" }, { SignatureMethod.HMAC_SHA224, "HmacSHA224" },
      { SignatureMethod.HMAC_SHA256, "HmacSHA256" }, { SignatureMethod.HMAC_SHA384, "HmacSHA384" },
      { SignatureMethod.HMAC_SHA512, "HmacSHA512" }, { more + "hmac-md5", "HmacMD5" },
      { more + "hmac-ripemd160", "HmacRIPEMD160" },
    };
    for (String[] row : table) {
      Mac expected = Mac.getInstance(row[1]);
      expected.init(KEY);
      Mac mac = Mac.getInstance(row[0], XSEC);
      mac.init(KEY);
      assertArrayEquals(row[0], expected.doFinal(DATA), mac.doFinal(DATA));
    }
  }

  /**
   * An HMACOutputLength truncates the value, rounded up to whole bytes, and sets the MAC length;
   * one below half the hash length is refused.
   */
  @Test
  public void outputLength() throws Exception {
    Mac full = Mac.getInstance("HmacSHA256");
    full.init(KEY);
    Mac mac = Mac.getInstance(SignatureMethod.HMAC_SHA256, XSEC);
    mac.init(KEY, new HMACParameterSpec(128));
    // 128 bits are 16 bytes, the first half of the 32-byte HMAC-SHA256 value.
    assertArrayEquals(Arrays.copyOf(full.doFinal(DATA), 16), mac.doFinal(DATA));
    assertEquals(16, mac.getMacLength());
    byte[] out = new byte[16];
    mac.update(DATA);
    // The first doFinal reset the MAC, so this round starts fresh; the 16-byte array has to hold
    // the whole MAC.
    mac.doFinal(out, 0);
    assertArrayEquals(Arrays.copyOf(full.doFinal(DATA), 16), out);
    Mac sha1 = Mac.getInstance(SignatureMethod.HMAC_SHA1, XSEC);
    sha1.init(KEY, new HMACParameterSpec(84));
    // 84 bits round up to 11 bytes (84 / 8 = 10.5), and 84 is above 80, half of SHA-1's 160 bits.
    assertEquals(11, sha1.getMacLength());
    assertEquals(11, sha1.doFinal(DATA).length);
    // 120 bits is below 128, half of SHA-256's 256, so re-initializing the already used MAC with
    // it fails.
    assertThrows(InvalidAlgorithmParameterException.class,
        () -> mac.init(KEY, new HMACParameterSpec(120)));
  }
}
