package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLObject;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the {@link XMLObject} interface of JSR 105 (<code>ds:Object</code>). Its
 * content are structures of this library (e.g. a {@link ManifestImpl}) or
 * <code>javax.xml.crypto.dom.DOMStructure</code>s of other nodes; unmarshalled nodes that no
 * structure of this library represents are wrapped with {@link DOMStructure#wrapNode}.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class XMLObjectImpl extends XmldsigDOMStructure implements XMLObject {

  /**
   * The content.
   */
  protected List content_;

  /**
   * The Id, MimeType and Encoding, each may be <code>null</code>.
   */
  protected String id_, mimeType_, encoding_;

  /**
   * Creates an Object.
   *
   * @param content the XMLStructures, may be <code>null</code>
   * @param id the Id, may be <code>null</code>
   * @param mimeType the MimeType, may be <code>null</code>
   * @param encoding the Encoding, may be <code>null</code>
   */
  public XMLObjectImpl(List content, String id, String mimeType, String encoding) {
    // Null content is accepted, per the javadoc.
    content_ = Utils.copyList(content, XMLStructure.class, "content", true, true);
    id_ = id;
    mimeType_ = mimeType;
    encoding_ = encoding;
  }

  /**
   * Unmarshals an Object element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if its content cannot be unmarshalled
   */
  public XMLObjectImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    // Created before unmarshal(), because unmarshalStructures appends every child to it.
    content_ = new ArrayList();
    unmarshal(context);
  }

  public String getLocalName() {
    return "Object";
  }

  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  public String getId() {
    return id_;
  }

  public String getMimeType() {
    return mimeType_;
  }

  public String getEncoding() {
    return encoding_;
  }

  protected List getChildStructures() {
    List structures = super.getChildStructures();
    structures.addAll(content_);
    return structures;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    // A null MimeType or Encoding is left out, not written as an empty attribute.
    if (mimeType_ != null) {
      element.setAttributeNS(null, "MimeType", mimeType_);
    }
    if (encoding_ != null) {
      element.setAttributeNS(null, "Encoding", encoding_);
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    return createIDAttribute(element, id_);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    id_ = unmarshalIDAttribute(attributes, context, "Id");
    Node mimeType = attributes.getNamedItemNS(null, "MimeType");
    // An absent attribute gives null. A present but empty attribute gives "".
    mimeType_ = (mimeType == null) ? null : mimeType.getNodeValue();
    Node encoding = attributes.getNamedItemNS(null, "Encoding");
    encoding_ = (encoding == null) ? null : encoding.getNodeValue();
  }

  /**
   * Takes every child node as content: known elements as structures of this library, other nodes
   * wrapped.
   */
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    // Every child node is kept, including text and comments, in document order. This way the
    // Object's mixed content appears in getContent().
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Only elements are looked up. getInstance gives null for an element no structure of this
      // library represents.
      DOMStructure structure = (child.getNodeType() == Node.ELEMENT_NODE) ? getInstance(child, context) : null;
      if (structure != null) {
        // Only recognised structures are registered as children. Wrapped nodes appear in content_
        // only.
        putChildStructure(structure);
      }
      content_.add((structure != null) ? structure : wrapNode(child));
    }
  }
}
