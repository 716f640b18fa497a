// Stand-in for the JSR 106 XML Encryption API (DOMEncryptContext), written from this project's callers.
package javax.xml.crypto.enc.dom;

import java.security.Key;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.XMLEncryptContext;

import org.w3c.dom.Node;

/** DOM context for encryption: the key and where the result is marshalled. */
public class DOMEncryptContext extends DOMCryptoContext implements XMLEncryptContext {

  protected Node parent_;

  protected Node nextSibling_;

  /** Encrypts with the key; a null parent replaces the DOM plaintext in place. */
  public DOMEncryptContext(Key key, Node parent) {
    this(key, parent, null);
  }

  /** Encrypts with the key and inserts the result into parent before nextSibling. */
  public DOMEncryptContext(Key key, Node parent, Node nextSibling) {
    setKeySelector(KeySelector.singletonKeySelector(key));
    parent_ = parent;
    nextSibling_ = nextSibling;
  }

  /** Returns the parent node for the result, or null. */
  public Node getParent() {
    return parent_;
  }

  /** Returns the node the result is inserted before, or null. */
  public Node getNextSibling() {
    return nextSibling_;
  }
}
