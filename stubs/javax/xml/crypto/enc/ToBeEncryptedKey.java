// Stand-in for the JSR 106 XML Encryption API (ToBeEncryptedKey), written from this project's callers.
package javax.xml.crypto.enc;

import java.security.Key;

/** A key to be encrypted into an EncryptedKey. */
public class ToBeEncryptedKey extends ToBeEncrypted {

  protected Key key_;

  /** Wraps the key to be encrypted. */
  public ToBeEncryptedKey(Key key) {
    super(null, null, null);
    key_ = key;
  }

  /** Returns the key to be encrypted. */
  public Key getKey() {
    return key_;
  }
}
