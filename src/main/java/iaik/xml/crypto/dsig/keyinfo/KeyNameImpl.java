package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The ds:KeyName element.
 */
public class KeyNameImpl extends XmldsigDOMStructure implements KeyName {

  /**
   * The key name.
   */
  protected String name_;

  /**
   * Creates a KeyName, like <code>KeyInfoFactory.newKeyName(String)</code>.
   *
   * @param name the key name
   */
  public KeyNameImpl(String name) {
    // The name is required; an empty string is accepted and marshals as an element with empty
    // text.
    if (name == null) {
      throw new NullPointerException("Argument 'name' must not be null.");
    }
    name_ = name;
  }

  /**
   * Unmarshals a KeyName element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if the element is not valid
   */
  public KeyNameImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "KeyName";
  }

  public String getName() {
    return name_;
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);
    // The name goes in as one text node, unescaped by this class; the DOM serializer handles any
    // markup characters.
    DOMUtils.addTextToElement(element, name_);
    return element;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element)
      throws MarshalException {
    super.unmarshalElement(context, element);
    // getTextContent joins the text of all descendants without trimming, so whitespace around the
    // name stays part of it.
    name_ = element.getTextContent();
  }
}
