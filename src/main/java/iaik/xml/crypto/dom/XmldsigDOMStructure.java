package iaik.xml.crypto.dom;

import org.w3c.dom.Node;

/**
 * Base class of the structures in the XML Signature namespace.
 */
public abstract class XmldsigDOMStructure extends DOMStructure {

  protected XmldsigDOMStructure() {
  }

  protected XmldsigDOMStructure(Node node) {
    super(node);
  }

  /**
   * Returns the XML Signature namespace.
   *
   * @return "http://www.w3.org/2000/09/xmldsig#"
   */
  public String getNamespace() {
    // Every subclass is in this namespace, and the factory table registers its classes under this
    // same URI.
    return "http://www.w3.org/2000/09/xmldsig#";
  }
}
