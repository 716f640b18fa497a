// Stand-in for the JSR 106 XML Encryption API (XMLEncryptionException), written from this project's callers.
package javax.xml.crypto.enc;

/** Signals a failure while encrypting or decrypting. */
public class XMLEncryptionException extends Exception {

  private static final long serialVersionUID = 1L;

  /** Creates an exception with no message. */
  public XMLEncryptionException() {
  }

  /** Creates an exception with a message. */
  public XMLEncryptionException(String message) {
    super(message);
  }

  /** Creates an exception with a message and a cause. */
  public XMLEncryptionException(String message, Throwable cause) {
    super(message, cause);
  }

  /** Creates an exception with a cause. */
  public XMLEncryptionException(Throwable cause) {
    super(cause);
  }
}
