package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of the elements that are a <code>URI</code> attribute and an optional <code>Id</code>
 * (the XML Encryption DataReference and KeyReference). It reads and writes both attributes.
 */
public abstract class DOMURIReferenceImpl extends XmldsigDOMStructure implements DOMURIReference {

  /**
   * The URI, <code>null</code> if absent.
   */
  protected String uri_;

  /**
   * The Id, <code>null</code> if absent.
   */
  protected String id_;

  /**
   * Creates a reference to be unmarshalled from <code>node</code>.
   *
   * @param node the element
   */
  protected DOMURIReferenceImpl(Node node) {
    super(node);
  }

  /**
   * Creates a reference.
   *
   * @param uri the URI
   * @param id the Id, may be <code>null</code>
   */
  protected DOMURIReferenceImpl(String uri, String id) {
    // Neither value is checked; a null URI writes no URI attribute, and a null Id writes no Id.
    uri_ = uri;
    id_ = id;
  }

  public String getURI() {
    return uri_;
  }

  /**
   * Returns <code>null</code>: these references have no type.
   */
  public String getType() {
    return null;
  }

  public String getId() {
    return id_;
  }

  /**
   * Returns the <code>URI</code> attribute node, <code>null</code> if not marshalled.
   */
  public Node getHere() {
    // This is the attribute of the live element; it is null before marshalling or unmarshalling,
    // or if the element has no URI attribute.
    return (node_ instanceof Element) ? ((Element) node_).getAttributeNodeNS(null, "URI") : null;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    if (uri_ != null) {
      element.setAttributeNS(null, "URI", uri_);
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    // The attribute is returned unattached; DOMStructure.marshal attaches it, marks it as an ID
    // and registers it in the context.
    return createIDAttribute(element, id_);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Node uri = attributes.getNamedItemNS(null, "URI");
    // An absent URI resets any earlier value to null.
    uri_ = (uri == null) ? null : uri.getNodeValue();
    // The Id is also registered in the context, so same-document references to it resolve.
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }
}
