// Stand-in for the JSR 106 XML Encryption API (ToBeEncryptedOctetStream), written from this project's callers.
package javax.xml.crypto.enc;

import java.io.InputStream;

/** An octet stream to be encrypted into an EncryptedData. */
public class ToBeEncryptedOctetStream extends ToBeEncrypted {

  protected InputStream in_;

  /** Wraps the stream with the Type, MimeType and Encoding to describe it (each may be null). */
  public ToBeEncryptedOctetStream(InputStream in, String type, String mimeType, String encoding) {
    super(type, mimeType, encoding);
    in_ = in;
  }

  /** Returns the stream to be encrypted. */
  public InputStream getInputStream() {
    return in_;
  }
}
