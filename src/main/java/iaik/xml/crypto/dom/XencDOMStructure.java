package iaik.xml.crypto.dom;

import org.w3c.dom.Node;

/**
 * Base class of the structures in the XML Encryption namespace.
 */
public abstract class XencDOMStructure extends DOMStructure {

  protected XencDOMStructure() {
  }

  protected XencDOMStructure(Node node) {
    super(node);
  }

  /**
   * Returns the XML Encryption namespace.
   *
   * @return "http://www.w3.org/2001/04/xmlenc#"
   */
  public String getNamespace() {
    // Every subclass is in this namespace; the factory table registers its classes under the same
    // URI.
    return "http://www.w3.org/2001/04/xmlenc#";
  }
}
