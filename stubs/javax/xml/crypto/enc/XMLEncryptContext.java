// Stand-in for the JSR 106 XML Encryption API (XMLEncryptContext), written from this project's callers.
package javax.xml.crypto.enc;

import javax.xml.crypto.XMLCryptoContext;

/** Context for encrypting into an EncryptedData or EncryptedKey. */
public interface XMLEncryptContext extends XMLCryptoContext {
}
