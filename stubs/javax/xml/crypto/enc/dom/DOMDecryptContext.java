// Stand-in for the JSR 106 XML Encryption API (DOMDecryptContext), written from this project's callers.
package javax.xml.crypto.enc.dom;

import java.security.Key;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLDecryptContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** DOM context for decryption: the key and the EncryptedData or EncryptedKey element. */
public class DOMDecryptContext extends DOMCryptoContext implements XMLDecryptContext {

  protected Node encryptedData_;

  /** Decrypts the element with a key from the selector. */
  public DOMDecryptContext(KeySelector keySelector, Node encryptedData) {
    if (keySelector == null) {
      throw new NullPointerException("Argument 'keySelector' must not be null.");
    }
    if (encryptedData == null) {
      throw new NullPointerException("Argument 'encryptedData' must not be null.");
    }
    setKeySelector(keySelector);
    encryptedData_ = encryptedData;
  }

  /** Decrypts the element with the key. */
  public DOMDecryptContext(Key key, Node encryptedData) {
    this(KeySelector.singletonKeySelector(key), encryptedData);
  }

  /** Returns the EncryptedData or EncryptedKey element. */
  public Element getEncryptedData() {
    return (Element) encryptedData_;
  }
}
