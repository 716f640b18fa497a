/*
 * For RSA, DSA and EC key pairs, a key factory looked up in XSecProvider by signature method URI
 * must turn the public key's X.509 encoding and the private key's PKCS#8 encoding back into keys
 * equal to the generated ones.
 */
package iaik.xml.crypto.alg.keyfactory;

import static org.junit.Assert.assertEquals;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.crypto.dsig.SignatureMethod;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J4: RSA, DSA and ECDSA key factories through XSecProvider under signature method URIs.
 */
public class ProxyKeyFactoryTest {

  static final Provider XSEC = new XSecProvider();

  @BeforeClass
  public static void installProviders() {
    Security.addProvider(XSEC);
    Security.addProvider(new IAIK());
    Security.addProvider(new BouncyCastleProvider());
  }

  /** X.509 and PKCS#8 encodings give back keys equal to the originals. */
  @Test
  public void decodeKeys() throws Exception {
    // Each signature URI is paired with the key algorithm that generates keys for it.
    String[][] table = {
      { SignatureMethod.RSA_SHA256, "RSA" }, { SignatureMethod.DSA_SHA256, "DSA" },
      { SignatureMethod.ECDSA_SHA256, "EC" },
    };
    for (String[] row : table) {
      KeyPair pair = KeyPairGenerator.getInstance(row[1]).generateKeyPair();
      KeyFactory factory = KeyFactory.getInstance(row[0], XSEC);
      // assertEquals calls equals on the generated key, so the decoded key must be equal under
      // that key class's rules.
      assertEquals(row[0], pair.getPublic(),
          factory.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded())));
      assertEquals(row[0], pair.getPrivate(),
          factory.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded())));
    }
  }
}
