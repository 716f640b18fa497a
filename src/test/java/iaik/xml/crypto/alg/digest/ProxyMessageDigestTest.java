/*
 * Checks that each XML digest URI in the table, looked up in XSecProvider, gives the same digest
 * of one sentence as its JCA name looked up among all installed providers. IAIK and Bouncy Castle
 * are installed so names the JDK lacks, such as RIPEMD160, can be found.
 */
package iaik.xml.crypto.alg.digest;

import static org.junit.Assert.assertArrayEquals;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;

import javax.xml.crypto.dsig.DigestMethod;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J1: message digests through XSecProvider under their XML URIs.
 */
public class ProxyMessageDigestTest {

  static final Provider XSEC = new XSecProvider();

  @BeforeClass
  public static void installProviders() {
    Security.addProvider(XSEC);
    Security.addProvider(new IAIK());
    Security.addProvider(new BouncyCastleProvider());
  }

  /** Each digest URI gives the digest of the delegate's own algorithm. */
  @Test
  public void digestEqualsDelegate() throws Exception {
    // Rows are URI and JCA name; DigestMethod has no MD5 constant, so that URI is spelled out.
    String[][] table = {
      { DigestMethod.SHA1, "SHA1" }, { DigestMethod.SHA224, "SHA224" },
      { DigestMethod.SHA256, "SHA256" }, { DigestMethod.SHA384, "SHA384" },
      { DigestMethod.SHA512, "SHA512" }, { DigestMethod.RIPEMD160, "RIPEMD160" },
      { "http://www.w3.org/2001/04/xmldsig-more#md5", "MD5" },
      { DigestMethod.SHA3_224, "SHA3-224" }, { DigestMethod.SHA3_256, "SHA3-256" },
      { DigestMethod.SHA3_384, "SHA3-384" }, { DigestMethod.SHA3_512, "SHA3-512" },
    };
    byte[] data = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.UTF_8);
    for (String[] row : table) {
      // The URI is the assertion message, naming the failing row.
      assertArrayEquals(row[0], MessageDigest.getInstance(row[1]).digest(data),
          MessageDigest.getInstance(row[0], XSEC).digest(data));
    }
  }
}
