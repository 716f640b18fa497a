package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ds:KeyInfo element. Its name can be changed, so that it stands as xenc:OriginatorKeyInfo or
 * xenc:RecipientKeyInfo in an AgreementMethod. The content holds the structures of this library
 * (KeyName, KeyValue, X509Data, RetrievalMethod, EncryptedKey, AgreementMethod, ...); other
 * elements are wrapped.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class KeyInfoImpl extends DOMStructure implements KeyInfo {

  /**
   * The local name of the element.
   */
  protected String localName_ = "KeyInfo";

  /**
   * The namespace of the element.
   */
  protected String namespace_ = "http://www.w3.org/2000/09/xmldsig#";

  /**
   * The Id, may be <code>null</code>.
   */
  protected String id_;

  /**
   * The content, a list of XMLStructures.
   */
  protected List content_ = new ArrayList();

  /**
   * Creates a KeyInfo, like <code>KeyInfoFactory.newKeyInfo(List)</code>.
   *
   * @param content a non-empty list of XMLStructures
   */
  public KeyInfoImpl(List content) {
    this(content, null);
  }

  /**
   * Creates a KeyInfo, like <code>KeyInfoFactory.newKeyInfo(List, String)</code>.
   *
   * @param content a non-empty list of XMLStructures
   * @param id the Id, may be <code>null</code>
   */
  public KeyInfoImpl(List content, String id) {
    // A KeyInfo needs at least one item. Null or empty content gives IllegalArgumentException, not
    // NullPointerException.
    if (content == null || content.isEmpty()) {
      throw new IllegalArgumentException("Argument 'content' must not be null or empty.");
    }
    for (Iterator it = content.iterator(); it.hasNext();) {
      // The items are copied into content_, so later changes to the caller's list have no effect.
      // An item that is not an XMLStructure throws ClassCastException.
      content_.add((XMLStructure) it.next());
    }
    id_ = id;
  }

  /**
   * Unmarshals a KeyInfo (or OriginatorKeyInfo, RecipientKeyInfo) element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if the element is not valid
   */
  public KeyInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // Keeps the element's actual name and namespace. An OriginatorKeyInfo or RecipientKeyInfo is
    // then marshalled again under that name.
    localName_ = node.getLocalName();
    namespace_ = node.getNamespaceURI();
    // The context is not null-checked here.
    unmarshal(context);
  }

  public String getLocalName() {
    return localName_;
  }

  public String getNamespace() {
    return namespace_;
  }

  /**
   * Sets the local name of the element.
   *
   * @param localName the local name
   */
  public void setLocalname(String localName) {
    localName_ = localName;
  }

  /**
   * Sets the namespace of the element.
   *
   * @param namespace the namespace URI
   */
  public void setNamsepace(String namespace) {
    namespace_ = namespace;
  }

  public String getId() {
    return id_;
  }

  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  /**
   * Marshals this KeyInfo as the last child of <code>parent</code>.
   *
   * @param parent a <code>javax.xml.crypto.dom.DOMStructure</code> holding the parent node
   * @param context a <code>DOMCryptoContext</code>
   * @throws MarshalException if marshalling fails
   */
  public void marshal(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
    // The parent must be a javax.xml.crypto.dom.DOMStructure and the context a DOMCryptoContext.
    // Otherwise the casts throw ClassCastException.
    marshal((DOMCryptoContext) context, ((javax.xml.crypto.dom.DOMStructure) parent).getNode(), null);
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    return createIDAttribute(element, id_);
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    children.addAll(content_);
    return children;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }

  /**
   * Unmarshals each child element into content; elements no structure of this library
   * represents are wrapped.
   */
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context)
      throws MarshalException {
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Only elements count. Text and comments between them are dropped, unlike in XMLObjectImpl.
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        DOMStructure structure = getInstance(child, context);
        if (structure == null) {
          structure = wrapNode(child);
        }
        // Wrapped elements are registered as children too, not only kept in content_.
        putChildStructure(structure);
        content_.add(structure);
      }
    }
    // A KeyInfo with no child element, even one holding only text, is rejected.
    if (content_.isEmpty()) {
      throw new MarshalException("KeyInfo must not be empty.");
    }
  }
}
