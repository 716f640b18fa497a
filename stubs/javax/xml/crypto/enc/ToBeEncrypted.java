// Stand-in for the JSR 106 XML Encryption API (ToBeEncrypted), written from this project's callers.
package javax.xml.crypto.enc;

/** Data to be encrypted, with the Type, MimeType and Encoding it is to be described by. */
public abstract class ToBeEncrypted {

  protected String type_;

  protected String mimeType_;

  protected String encoding_;

  /** Sets the Type, MimeType and Encoding (each may be null). */
  protected ToBeEncrypted(String type, String mimeType, String encoding) {
    type_ = type;
    mimeType_ = mimeType;
    encoding_ = encoding;
  }

  /** Returns the Type URI, or null. */
  public String getType() {
    return type_;
  }

  /** Returns the MimeType, or null. */
  public String getMimeType() {
    return mimeType_;
  }

  /** Returns the Encoding URI, or null. */
  public String getEncoding() {
    return encoding_;
  }
}
