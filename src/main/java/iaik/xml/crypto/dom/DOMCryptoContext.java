package iaik.xml.crypto.dom;

import javax.xml.crypto.XMLCryptoContext;

/**
 * The DOM crypto context of this library, holding its defaults.
 */
public class DOMCryptoContext extends javax.xml.crypto.dom.DOMCryptoContext {

  /**
   * Property that, set to <code>Boolean.TRUE</code>, makes an already signed signature be signed
   * again, replacing its signature value.
   */
  public static final String SIGN_OVER = "iaik.xml.crypto.dsig.sign-over";

  /**
   * Creates a context with the defaults of this library.
   */
  public DOMCryptoContext() {
    // Every context of this library starts with the ds and xenc prefixes unless the caller sets
    // others.
    setDefaultsIfNotSet(this);
  }

  /**
   * Sets the namespace prefixes "ds" and "xenc" in the given context, unless it has prefixes for
   * those namespaces already.
   *
   * @param context the context
   */
  public static void setDefaultsIfNotSet(XMLCryptoContext context) {
    // A prefix the caller already mapped for the namespace is kept; only a missing mapping gets ds
    // or xenc.
    if (context.getNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", null) == null) {
      context.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
    }
    if (context.getNamespacePrefix("http://www.w3.org/2001/04/xmlenc#", null) == null) {
      context.putNamespacePrefix("http://www.w3.org/2001/04/xmlenc#", "xenc");
    }
  }
}
