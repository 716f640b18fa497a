package iaik.xml.crypto.dom;

import iaik.xml.crypto.utils.DOMUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class of all XML structures of this library that marshal to, and unmarshal from, a DOM
 * element.
 * <p>
 * Marshalling creates the element ({@link #marshalElement}), adds the namespace declaration and
 * the attributes ({@link #marshalAttributes}, {@link #marshalIDAttribute}) and marshals the child
 * structures ({@link #getChildStructures}) in list order. Unmarshalling reads the attributes
 * ({@link #unmarshalAttributes}), the element content ({@link #unmarshalElement}) and the child
 * elements ({@link #unmarshalStructures}) of the node given to the constructor.</p>
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public abstract class DOMStructure implements XMLStructure {

  /**
   * State of a structure that has no DOM node yet.
   */
  public static final int STATE_NOT_MARSHALLED = 0;

  /**
   * State of a structure that has been marshalled or unmarshalled.
   */
  public static final int STATE_MARSHALLED = 1;

  /**
   * The marshalling state; below {@link #STATE_MARSHALLED} there is no DOM node.
   */
  protected int state_ = STATE_NOT_MARSHALLED;

  /**
   * The DOM node of this structure, <code>null</code> if not marshalled.
   */
  protected Node node_;

  /**
   * Creates a structure to be marshalled.
   */
  protected DOMStructure() {
  }

  /**
   * Creates a structure for the given node, to be unmarshalled.
   *
   * @param node the node
   */
  protected DOMStructure(Node node) {
    // A null node is rejected here, at construction, instead of surfacing later as a
    // MarshalException from unmarshal.
    if (node == null) {
      throw new NullPointerException("Argument 'node' must not be null.");
    }
    node_ = node;
  }

  /**
   * Returns the local name of the element.
   *
   * @return the local name
   */
  public abstract String getLocalName();

  /**
   * Returns the namespace URI of the element.
   *
   * @return the namespace URI
   */
  public abstract String getNamespace();

  /**
   * Returns the Id, <code>null</code> if this structure has none.
   *
   * @return <code>null</code>
   */
  public String getId() {
    return null;
  }

  // A null feature is rejected before anything else; every other name yields false.
  public boolean isFeatureSupported(String feature) {
    if (feature == null) {
      throw new NullPointerException("Argument 'feature' must not be null.");
    }
    return false;
  }

  /**
   * Returns the DOM node, <code>null</code> if not marshalled.
   *
   * @return the DOM node
   */
  public Node getNode() {
    return node_;
  }

  /**
   * Replaces or clears the DOM node of this structure.
   *
   * @param node the new node, may be <code>null</code>
   * @throws MarshalException never in this implementation
   */
  public void setNode(Node node) throws MarshalException {
    // The state follows the node: a null node means not marshalled, and any other node means
    // marshalled.
    node_ = node;
    state_ = (node == null) ? STATE_NOT_MARSHALLED : STATE_MARSHALLED;
  }

  /**
   * Tells the structure its parent structure; this implementation keeps nothing.
   *
   * @param parent the parent structure
   * @throws MarshalException never in this implementation
   */
  protected void setParentStructure(DOMStructure parent) throws MarshalException {
  }

  /**
   * Removes the marshalled element from its parent, so that the next marshal builds it anew.
   *
   * @throws MarshalException never in this implementation
   */
  public void clearMarshalling() throws MarshalException {
    // A detached element or a null node is only forgotten; an attached element is removed from its
    // parent first.
    if (node_ != null && node_.getParentNode() != null) {
      node_.getParentNode().removeChild(node_);
    }
    node_ = null;
    state_ = STATE_NOT_MARSHALLED;
  }

  //
  // marshalling
  //

  /**
   * Marshals this structure as a new element inserted into <code>parent</code> before
   * <code>nextSibling</code> (appended if <code>null</code>).
   *
   * @param context the marshal context
   * @param parent the parent node
   * @param nextSibling the next sibling, may be <code>null</code>
   * @return the created element
   * @throws MarshalException if marshalling fails
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    // Checked before anything is created, so a null argument leaves the tree unchanged.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    if (parent == null) {
      throw new NullPointerException("Argument 'parent' must not be null.");
    }
    Element element = marshalElement(context, parent, nextSibling);
    // Set before the attributes and children are written, so subclasses and isNSDeclInScope
    // already see the new element while they run.
    node_ = element;
    marshalAttributes(context, element);
    // The attribute must be unattached and created by the element's document. It is attached
    // before being marked as an ID, because DOM rejects marking an attribute the element does not
    // own. It is also registered in the context so that same-document references find the element.
    Attr idAttr = marshalIDAttribute(context, element);
    if (idAttr != null) {
      element.setAttributeNodeNS(idAttr);
      element.setIdAttributeNode(idAttr, true);
      context.setIdAttributeNS(element, idAttr.getNamespaceURI(), idAttr.getLocalName());
    }
    // Each child is appended, so document order equals list order.
    Iterator children = getChildStructures().iterator();
    while (children.hasNext()) {
      marshalChild(context, element, children.next());
    }
    // The state is only raised, never lowered, so a higher state set by a subclass survives.
    if (state_ < STATE_MARSHALLED) {
      state_ = STATE_MARSHALLED;
    }
    return element;
  }

  /**
   * Marshals a child structure into <code>element</code>; a structure of the JSR 105 DOM
   * implementation is imported as it is.
   */
  private void marshalChild(DOMCryptoContext context, Element element, Object child)
      throws MarshalException {
    // The parent is set before the child marshals, so the child can use it while it builds its
    // element.
    if (child instanceof DOMStructure) {
      ((DOMStructure) child).setParentStructure(this);
      ((DOMStructure) child).marshal(context, element, null);
    } else if (child instanceof javax.xml.crypto.dom.DOMStructure) {
      // A deep copy is imported into this document; the source node stays where it is.
      Node node = ((javax.xml.crypto.dom.DOMStructure) child).getNode();
      element.appendChild(DOMUtils.getOwnerDocument(element).importNode(node, true));
    } else {
      throw new MarshalException("Unsupported structure: " + child.getClass().getName());
    }
  }

  /**
   * Creates the element of this structure and inserts it.
   *
   * @param context the marshal context
   * @param parent the parent node
   * @param nextSibling the next sibling, may be <code>null</code>
   * @return the created element
   * @throws MarshalException if marshalling fails
   */
  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    Document document = DOMUtils.getOwnerDocument(parent);
    String namespace = getNamespace();
    // The context's prefix for the namespace is used, falling back to the default prefix; a null
    // or empty prefix gives an unprefixed element.
    String prefix = context.getNamespacePrefix(namespace, context.getDefaultNamespacePrefix());
    Element element = document.createElementNS(namespace, getQualifiedName(prefix, getLocalName()));
    // A null nextSibling appends the element.
    parent.insertBefore(element, nextSibling);
    return element;
  }

  /**
   * Adds the namespace declaration of the element unless it is in scope already.
   *
   * @param context the marshal context
   * @param element the element created by {@link #marshalElement}
   * @throws MarshalException if marshalling fails
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element)
      throws MarshalException {
    String prefix = element.getPrefix();
    String namespace = element.getNamespaceURI();
    Node parent = element.getParentNode();
    // Only a parent element can have a binding in scope; under a Document, or with no parent, the
    // declaration is always written.
    String inScope = (parent == null || parent.getNodeType() != Node.ELEMENT_NODE) ? null : parent.lookupNamespaceURI(prefix);
    // Example: a parent that binds ds to the same namespace suppresses xmlns:ds, and a null or
    // empty prefix writes a default xmlns declaration.
    if (namespace != null && !namespace.equals(inScope)) {
      element.setAttributeNS(DOMUtils.NamespaceSpecNS,
          (prefix == null || prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix, namespace);
    }
  }

  /**
   * Returns an unattached Id attribute for the element, or <code>null</code> if there is none.
   *
   * @param context the marshal context
   * @param element the element
   * @return <code>null</code>
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    return null;
  }

  /**
   * Returns an unattached <code>Id</code> attribute with the given value, for
   * {@link #marshalIDAttribute}.
   *
   * @param element the element
   * @param id the value, may be <code>null</code>
   * @return the attribute, or <code>null</code> if <code>id</code> is <code>null</code>
   */
  protected static Attr createIDAttribute(Element element, String id) {
    if (id == null) {
      return null;
    }
    // The attribute has no namespace and is left unattached; marshal attaches it and marks it as
    // an ID.
    Attr attr = element.getOwnerDocument().createAttributeNS(null, "Id");
    attr.setValue(id);
    return attr;
  }

  /**
   * Returns a new mutable list of the child structures, in marshalling order.
   *
   * @return an empty list
   */
  protected List getChildStructures() {
    // A new list is returned on each call, so overriding methods may add to it freely.
    return new ArrayList();
  }

  //
  // unmarshalling
  //

  /**
   * Unmarshals the node given to the constructor.
   *
   * @param context the unmarshal context
   * @throws MarshalException if the content is not valid
   */
  public void unmarshal(DOMCryptoContext context) throws MarshalException {
    // A structure made with the no-argument constructor has a null node and fails here.
    if (!(node_ instanceof Element)) {
      throw new MarshalException("Element expected, found: " + node_);
    }
    Element element = (Element) node_;
    // the attributes of a shallow copy, since subclasses may remove the ones they have read
    unmarshalAttributes(element.cloneNode(false).getAttributes(), context);
    // The order is attributes first, then content, then child elements.
    unmarshalElement(context, element);
    unmarshalStructures(element.getChildNodes(), context);
    if (state_ < STATE_MARSHALLED) {
      state_ = STATE_MARSHALLED;
    }
  }

  /**
   * Reads the attributes.
   *
   * @param attributes a copy of the attributes of the element
   * @param context the unmarshal context
   * @throws MarshalException if an attribute is not valid
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
  }

  /**
   * Reads the content of the element.
   *
   * @param context the unmarshal context
   * @param element the element
   * @throws MarshalException if the content is not valid
   */
  protected void unmarshalElement(DOMCryptoContext context, Element element)
      throws MarshalException {
  }

  /**
   * Turns each known child element into a structure and puts it; unknown elements and other
   * nodes are skipped.
   *
   * @param children the child nodes
   * @param context the unmarshal context
   * @throws MarshalException if a child is not valid
   */
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context)
      throws MarshalException {
    // A null list is treated as empty.
    for (int i = 0; children != null && i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        // Only element nodes count; text and comments are skipped. Elements with no registered
        // class come back null and are dropped.
        DOMStructure structure = getInstance(child, context);
        if (structure != null) {
          putChildStructure(structure);
        }
      }
    }
  }

  /**
   * Takes a child structure found while unmarshalling.
   *
   * @param child the child structure
   * @throws MarshalException if the child is not valid here
   */
  protected void putChildStructure(DOMStructure child) throws MarshalException {
    // The base only links the parent; the child itself is not kept.
    child.setParentStructure(this);
  }

  //
  // helpers
  //

  /**
   * Reads the Id attribute <code>name</code> and registers it, so that same-document references
   * find the element.
   *
   * @param attributes the attributes
   * @param context the unmarshal context
   * @param name the attribute name
   * @return the value, or <code>null</code> if the attribute is absent
   */
  protected String unmarshalIDAttribute(NamedNodeMap attributes, DOMCryptoContext context, String name) {
    Node attr = attributes.getNamedItemNS(null, name);
    if (attr == null) {
      return null;
    }
    // The ID is set on the live element, not on the copied attribute map passed in, so
    // getElementById and the context find it.
    if (node_ instanceof Element) {
      ((Element) node_).setIdAttributeNS(null, name, true);
      context.setIdAttributeNS((Element) node_, null, name);
    }
    return attr.getNodeValue();
  }

  /**
   * Sets the base64 encoding of <code>bytes</code> as the text of the element.
   *
   * @param element the element
   * @param bytes the bytes
   * @param context the marshal context
   * @throws MarshalException never in this implementation
   */
  protected void addBytesToElement(Element element, byte[] bytes, DOMCryptoContext context)
      throws MarshalException {
    // Output lines are 76 characters, separated by a bare newline. For example, 100 bytes give 136
    // characters, written as a line of 76 and a line of 60.
    element.setTextContent(Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(bytes));
  }

  /**
   * Decodes the base64 text of the element.
   *
   * @param element the element
   * @return the bytes, <code>null</code> if the element has no text
   * @throws MarshalException if the text is not base64
   */
  protected byte[] getBytesFromElement(Element element) throws MarshalException {
    String text = DOMUtils.getAllTextFromChildren(element);
    // Having no text at all gives null, unlike whitespace-only text, which decodes to an empty
    // array.
    if (text == null) {
      return null;
    }
    try {
      // All whitespace, including the line breaks written by addBytesToElement, is removed,
      // because the basic decoder rejects it.
      return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
    } catch (IllegalArgumentException e) {
      throw new MarshalException("Invalid base64 content of element '" + element.getLocalName() + "'.", e);
    }
  }

  /**
   * Returns <code>prefix:localName</code>, or <code>localName</code> without a prefix.
   *
   * @param prefix the prefix, may be <code>null</code> or empty
   * @param localName the local name
   * @return the qualified name
   */
  protected String getQualifiedName(String prefix, String localName) {
    // For example, ("ds", "Signature") gives "ds:Signature" and ("", "Signature") gives
    // "Signature".
    return (prefix == null || prefix.length() == 0) ? localName : prefix + ":" + localName;
  }

  /**
   * Tells whether <code>prefix</code> is bound to <code>namespace</code> at the element of this
   * structure.
   *
   * @param prefix the prefix, <code>null</code> for the default namespace
   * @param namespace the namespace URI
   * @return <code>true</code> if the declaration is in scope
   */
  protected boolean isNSDeclInScope(String prefix, String namespace) {
    // False before marshalling, or for a null namespace.
    return node_ != null && namespace != null && namespace.equals(node_.lookupNamespaceURI(prefix));
  }

  //
  // factory
  //

  /**
   * The classes of the elements, by namespace URI and local name.
   */
  private static final Map classNames_ = new HashMap();

  private static void register(String namespace, String localName, String className) {
    // A space cannot occur in a namespace URI or a local name, so keys cannot collide. A node
    // without a namespace yields a key starting with "null ", which matches no entry.
    classNames_.put(namespace + " " + localName, className);
  }

  static {
    // Classes are given by name and loaded only when getInstance first meets the element. Equal
    // local names in different namespaces (XPath, Transforms) map to different classes, and
    // several names share one class.
    String ds = "http://www.w3.org/2000/09/xmldsig#";
    String xenc = "http://www.w3.org/2001/04/xmlenc#";
    String[][] classes = {
      { ds, "Signature", "iaik.xml.crypto.dsig.XMLSignatureImpl" },
      { ds, "SignedInfo", "iaik.xml.crypto.dsig.SignedInfoImpl" },
      { ds, "CanonicalizationMethod", "iaik.xml.crypto.dsig.CanonicalizationMethodImpl" },
      { ds, "SignatureMethod", "iaik.xml.crypto.dsig.SignatureMethodImpl" },
      { ds, "Reference", "iaik.xml.crypto.dsig.ReferenceImpl" },
      { ds, "Transforms", "iaik.xml.crypto.dsig.TransformsType" },
      { ds, "Transform", "iaik.xml.crypto.dsig.TransformImpl" },
      { ds, "DigestMethod", "iaik.xml.crypto.dsig.DigestMethodImpl" },
      { ds, "Object", "iaik.xml.crypto.dsig.XMLObjectImpl" },
      { ds, "Manifest", "iaik.xml.crypto.dsig.ManifestImpl" },
      { ds, "HMACOutputLength", "iaik.xml.crypto.dsig.spec.HMACParameterImpl" },
      { ds, "XPath", "iaik.xml.crypto.dsig.spec.XPathParameterImpl" },
      { ds, "KeyInfo", "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl" },
      { ds, "KeyName", "iaik.xml.crypto.dsig.keyinfo.KeyNameImpl" },
      { ds, "KeyValue", "iaik.xml.crypto.dsig.keyinfo.KeyValueImpl" },
      { ds, "RSAKeyValue", "iaik.xml.crypto.dsig.keyinfo.RSAKeyValueImpl" },
      { ds, "DSAKeyValue", "iaik.xml.crypto.dsig.keyinfo.DSAKeyValueImpl" },
      { ds, "X509Data", "iaik.xml.crypto.dsig.keyinfo.X509DataImpl" },
      { ds, "RetrievalMethod", "iaik.xml.crypto.dsig.keyinfo.RetrievalMethodImpl" },
      { "http://www.w3.org/2001/04/xmldsig-more#", "ECDSAKeyValue", "iaik.xml.crypto.dsig.keyinfo.EccelerateDSAKeyValueImpl" },
      { "http://www.w3.org/2007/05/xmldsig-more#", "RSAPSSParams", "iaik.xml.crypto.dsig.spec.RSASSAPSSParameterImpl" },
      { "http://www.w3.org/2002/06/xmldsig-filter2", "XPath", "iaik.xml.crypto.dsig.spec.XPath2ParameterImpl" },
      { "http://www.w3.org/2001/10/xml-exc-c14n#", "InclusiveNamespaces", "iaik.xml.crypto.dsig.spec.ExcC14NParameterImpl" },
      { "http://www.w3.org/1999/XSL/Transform", "stylesheet", "iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl" },
      { xenc, "EncryptedData", "iaik.xml.crypto.enc.EncryptedDataImpl" },
      { xenc, "EncryptedKey", "iaik.xml.crypto.enc.EncryptedKeyImpl" },
      { xenc, "EncryptionMethod", "iaik.xml.crypto.enc.EncryptionMethodImpl" },
      { xenc, "KeySize", "iaik.xml.crypto.enc.KeySizeImpl" },
      { xenc, "OAEPparams", "iaik.xml.crypto.enc.spec.OAEPParamsImpl" },
      { xenc, "CipherData", "iaik.xml.crypto.enc.CipherDataImpl" },
      { xenc, "CipherValue", "iaik.xml.crypto.enc.CipherValueImpl" },
      { xenc, "CipherReference", "iaik.xml.crypto.enc.CipherReferenceImpl" },
      { xenc, "Transforms", "iaik.xml.crypto.enc.TransformsImpl" },
      { xenc, "EncryptionProperties", "iaik.xml.crypto.enc.EncryptionPropertiesImpl" },
      { xenc, "EncryptionProperty", "iaik.xml.crypto.enc.EncryptionPropertyImpl" },
      { xenc, "ReferenceList", "iaik.xml.crypto.enc.ReferenceListImpl" },
      { xenc, "DataReference", "iaik.xml.crypto.enc.DataReferenceImpl" },
      { xenc, "KeyReference", "iaik.xml.crypto.enc.KeyReferenceImpl" },
      { xenc, "CarriedKeyName", "iaik.xml.crypto.enc.CarriedKeyNameImpl" },
      { xenc, "AgreementMethod", "iaik.xml.crypto.enc.keyinfo.AgreementMethodImpl" },
      { xenc, "KA-Nonce", "iaik.xml.crypto.enc.keyinfo.KANonceImpl" },
      { xenc, "OriginatorKeyInfo", "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl" },
      { xenc, "RecipientKeyInfo", "iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl" },
      { xenc, "DHKeyValue", "iaik.xml.crypto.enc.keyinfo.DHKeyValueImpl" },
    };
    // A repeated namespace and local name would replace the earlier entry.
    for (int i = 0; i < classes.length; i++) {
      register(classes[i][0], classes[i][1], classes[i][2]);
    }
  }

  /**
   * Unmarshals an element into the structure of this library that represents it.
   *
   * @param node the element
   * @param context the unmarshal context
   * @return the structure, or <code>null</code> if the element is not known
   * @throws MarshalException if the element is not valid
   */
  public static DOMStructure getInstance(Node node, DOMCryptoContext context) throws MarshalException {
    String className = (String) classNames_.get(node.getNamespaceURI() + " " + node.getLocalName());
    if (className == null) {
      return null;
    }
    try {
      // Every registered class needs a public constructor taking (DOMCryptoContext, Node), because
      // getConstructor finds no other.
      return (DOMStructure) Class.forName(className)
          .getConstructor(new Class[] { DOMCryptoContext.class, Node.class })
          .newInstance(new Object[] { context, node });
    } catch (InvocationTargetException e) {
      // The constructor's own exception is unwrapped, so a MarshalException or runtime exception
      // from it reaches the caller unchanged. Anything else, including errors, is wrapped.
      Throwable cause = e.getCause();
      if (cause instanceof MarshalException) {
        throw (MarshalException) cause;
      }
      if (cause instanceof RuntimeException) {
        throw (RuntimeException) cause;
      }
      throw new MarshalException("Failed to unmarshal '" + node.getLocalName() + "'.", cause);
    } catch (ReflectiveOperationException e) {
      // the class for this element is not available
      return null;
    }
  }

  /**
   * Wraps an element that no structure of this library represents; marshalling imports it as it
   * is.
   *
   * @param node the node
   * @return the wrapping structure
   */
  public static DOMStructure wrapNode(Node node) {
    return new WrappedNode(node);
  }

  /**
   * A node that is copied on marshalling.
   */
  static class WrappedNode extends DOMStructure {

    WrappedNode(Node node) {
      super(node);
      // The node exists already, so the wrapper counts as marshalled and needs no unmarshal.
      state_ = STATE_MARSHALLED;
    }

    public String getLocalName() {
      return node_.getLocalName();
    }

    public String getNamespace() {
      return node_.getNamespaceURI();
    }

    public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) {
      // Each call inserts a fresh deep copy. node_ keeps pointing to the source, and no
      // attributes, Id or children are added.
      return parent.insertBefore(DOMUtils.getOwnerDocument(parent).importNode(node_, true), nextSibling);
    }
  }
}
