// Stand-in for the JSR 106 XML Encryption API (XMLDecryptContext), written from this project's callers.
package javax.xml.crypto.enc;

import javax.xml.crypto.XMLCryptoContext;

/** Context for decrypting an EncryptedData or EncryptedKey. */
public interface XMLDecryptContext extends XMLCryptoContext {
}
