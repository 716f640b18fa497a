// Stand-in for the JSR 106 XML Encryption API (EncryptedKey), written from this project's callers.
package javax.xml.crypto.enc.keyinfo;

import java.security.Key;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

/** The xenc EncryptedKey element. */
public interface EncryptedKey extends EncryptedType {

  /** Returns the DataReference and KeyReference entries (never null). */
  List getReferenceList();

  /** Returns the CarriedKeyName, or null. */
  String getCarriedKeyName();

  /** Returns the Recipient attribute, or null. */
  String getRecipient();

  /** Decrypts the carried key for use with the given algorithm. */
  Key decryptKey(XMLDecryptContext context, AlgorithmMethod algorithm) throws XMLEncryptionException;
}
