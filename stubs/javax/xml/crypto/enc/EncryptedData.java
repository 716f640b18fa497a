// Stand-in for the JSR 106 XML Encryption API (EncryptedData), written from this project's callers.
package javax.xml.crypto.enc;

/** The xenc EncryptedData element. */
public interface EncryptedData extends EncryptedType {

  /** Decrypts this element and replaces it in its document with the plaintext. */
  void decryptAndReplace(XMLDecryptContext context) throws XMLEncryptionException;
}
