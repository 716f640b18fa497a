// Stand-in for the JSR 106 XML Encryption API (AgreementMethod), written from this project's callers.
package javax.xml.crypto.enc.keyinfo;

import java.security.PublicKey;

import javax.crypto.SecretKey;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.XMLEncryptionException;

/** The xenc AgreementMethod element. */
public interface AgreementMethod extends AlgorithmMethod, XMLStructure {

  /** Returns the OriginatorKeyInfo, or null. */
  XMLStructure getOriginatorKeyInfo();

  /** Derives the key for the given EncryptionMethod from an agreement with the given public key. */
  SecretKey generateSecretKey(EncryptionMethod encryptionMethod, PublicKey publicKey)
      throws XMLEncryptionException;
}
