package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static helpers for building, parsing and reading DOM trees, and for making the namespace
 * declarations a subtree inherits from its ancestors explicit on the subtree itself.
 */
public final class DOMUtils {

  /**
   * The namespace URI of namespace declaration attributes (<code>xmlns</code> and
   * <code>xmlns:prefix</code>).
   */
  public static final String NamespaceSpecNS = "http://www.w3.org/2000/xmlns/"; //$NON-NLS-1$

  private DOMUtils() {
  }

  /**
   * Parses an XML document namespace aware. Secure processing is on and no external DTD is loaded.
   *
   * @param in       the bytes of the document
   * @param systemId the system ID (base URI) of the document; may be <code>null</code>
   * @param encoding the character encoding of the bytes; <code>null</code> lets the parser detect it
   * @param context  the context of the caller; may be <code>null</code>
   * @return the parsed document
   * @exception SAXException                  if the bytes are not well-formed XML
   * @exception IOException                   if reading the bytes fails
   * @exception ParserConfigurationException if no suitable parser can be had
   */
  public static Document parse(InputStream in, String systemId, String encoding,
      XMLCryptoContext context) throws SAXException, IOException, ParserConfigurationException {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    // Secure processing lets the parser apply its limits on entity expansion and similar resource
    // use.
    dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    // A parser that does not know this feature makes setFeature throw ParserConfigurationException
    // instead of loading the DTD.
    dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
    DocumentBuilder db = dbf.newDocumentBuilder();
    // Fatal errors are thrown, nothing is printed to the console.
    db.setErrorHandler(new DefaultHandler());
    InputSource source = new InputSource(in);
    // The system ID is the base against which relative references in the document are resolved.
    source.setSystemId(systemId);
    source.setEncoding(encoding);
    return db.parse(source);
  }

  /**
   * Creates a new document.
   *
   * @param namespaceAware whether the builder is namespace aware; <code>null</code> means not
   * @param rootNS         the namespace URI of the document element; may be <code>null</code>
   * @param rootQName      the qualified name of the document element; <code>null</code> creates
   *                       an empty document
   * @return the new document
   * @exception ParserConfigurationException if no document builder can be had
   */
  public static Document newDocument(Boolean namespaceAware, String rootNS, String rootQName)
      throws ParserConfigurationException {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Null and FALSE both give a builder that is not namespace aware.
    dbf.setNamespaceAware(Boolean.TRUE.equals(namespaceAware));
    DocumentBuilder db = dbf.newDocumentBuilder();
    return (rootQName == null)
        ? db.newDocument()
        : db.getDOMImplementation().createDocument(rootNS, rootQName, null);
  }

  /**
   * Returns the node itself if it is a document, otherwise its owner document.
   *
   * @param node the node
   * @return the document the node belongs to
   */
  public static Document getOwnerDocument(Node node) {
    // A Document's own getOwnerDocument returns null, hence the special case.
    return (node.getNodeType() == Node.DOCUMENT_NODE) ? (Document) node : node.getOwnerDocument();
  }

  /**
   * Appends a text node with the given text to an element.
   *
   * @param element the element
   * @param text    the text
   */
  public static void addTextToElement(Element element, String text) {
    element.appendChild(getOwnerDocument(element).createTextNode(text));
  }

  /**
   * Returns the text of all text (and CDATA) children of an element, joined and untrimmed.
   *
   * @param element the element
   * @return the text, or <code>null</code> if the element has no text child
   */
  public static String getAllTextFromChildren(Element element) {
    // sb is created only on the first text child, so an element with no text child yields null
    // while an empty text node yields "".
    StringBuffer sb = null;
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      // CDATA sections are Text nodes and are included; comments and child elements are not.
      if (n instanceof Text) {
        sb = (sb == null) ? new StringBuffer() : sb;
        sb.append(((Text) n).getData());
      }
    }
    return (sb == null) ? null : sb.toString();
  }

  /**
   * Appends the decimal form of a number as text to an element.
   *
   * @param element the element
   * @param value   the number
   */
  public static void addBigIntegerToElement(Element element, BigInteger value) {
    addTextToElement(element, value.toString(10));
  }

  /**
   * Returns the unsigned big-endian magnitude of a number, without a leading sign byte.
   *
   * @param value the number
   * @return the bytes; they are read back with <code>new BigInteger(1, bytes)</code>
   */
  public static byte[] bigInteger2byteArray(BigInteger value) {
    // toByteArray adds a leading zero byte when the top bit is set: 255 gives 0x00 0xFF, trimmed
    // to 0xFF. Zero stays the single byte 0x00.
    byte[] b = value.abs().toByteArray();
    if (b.length > 1 && b[0] == 0) {
      byte[] t = new byte[b.length - 1];
      System.arraycopy(b, 1, t, 0, t.length);
      b = t;
    }
    return b;
  }

  /**
   * Declares a namespace on an element with the prefix the context maps to it
   * (<code>xmlns:prefix</code>, or <code>xmlns</code> if the prefix is <code>null</code> or empty).
   *
   * @param context the context that knows the prefix
   * @param element the element that gets the declaration
   * @param nsURI   the namespace URI
   * @return the declaration attribute
   */
  public static Attr createNSDeclAttribute(DOMCryptoContext context, Element element, String nsURI) {
    String prefix = context.getNamespacePrefix(nsURI, null);
    boolean dflt = (prefix == null || prefix.length() == 0);
    // A namespace declaration must itself be in the xmlns namespace.
    element.setAttributeNS(NamespaceSpecNS, dflt ? "xmlns" : "xmlns:" + prefix, nsURI); //$NON-NLS-1$ //$NON-NLS-2$
    // The declaration is looked up by local name: "xmlns" for the default namespace, otherwise the
    // prefix.
    return element.getAttributeNodeNS(NamespaceSpecNS, dflt ? "xmlns" : prefix); //$NON-NLS-1$
  }

  /**
   * Returns the namespaces in scope at a node: those its element (or its nearest ancestor element)
   * and their ancestors declare with <code>xmlns</code> attributes or use with a prefix on their
   * names; the nearest wins. The prefixes <code>xml</code> and <code>xmlns</code> are left out, and
   * so is a default namespace undeclared by <code>xmlns=""</code>.
   *
   * @param node the node; may be <code>null</code>
   * @return a map from prefix (<code>""</code> for the default namespace) to namespace URI
   */
  public static Map getInScopeNamespaces(Node node) {
    List elements = new ArrayList();
    // Walks up to the root; a non-element start node counts from its parent. An attribute node has
    // no parent node and yields an empty map.
    for (Node n = node; n != null; n = n.getParentNode()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        elements.add(n);
      }
    }
    Map ns = new LinkedHashMap();
    // Outermost first, so nearer elements overwrite farther bindings of the same prefix.
    for (int i = elements.size() - 1; i >= 0; i--) {
      ns.putAll(ownNamespaces((Element) elements.get(i)));
    }
    // Empty URIs are dropped only after merging, so a nearer xmlns="" hides a farther default
    // namespace.
    for (Iterator it = ns.values().iterator(); it.hasNext();) {
      if (((String) it.next()).length() == 0) {
        it.remove();
      }
    }
    return ns;
  }

  /**
   * Gives every element of the subtree at <code>element</code> an explicit declaration of each
   * namespace in scope at it that it does not declare itself: those inherited from the ancestors
   * of <code>element</code>, those inherited inside the subtree and those only used by the prefix
   * of its name or of an attribute. A canonicalization of a part of the subtree then sees all
   * namespaces in scope.
   *
   * @param element the root of the subtree
   * @return the declaration attributes added, for {@link #withdrawDistributedNSDeclarations}
   */
  public static List distributeNSDeclarations(Element element) {
    List added = new ArrayList();
    // The starting scope is that of the parent; the element's own bindings are added in
    // distribute.
    distribute(element, getInScopeNamespaces(element.getParentNode()), added);
    return added;
  }

  private static void distribute(Element element, Map inherited, List added) {
    // Each element works on its own copy, so siblings do not see each other's bindings.
    Map inScope = new HashMap(inherited);
    inScope.putAll(ownNamespaces(element));
    for (Iterator it = inScope.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      String prefix = (String) e.getKey();
      String name = (prefix.length() == 0) ? "xmlns" : "xmlns:" + prefix; //$NON-NLS-1$ //$NON-NLS-2$
      // xmlns="" only where an element without namespace inherits a default namespace
      String uri = (String) e.getValue(), before = (String) inherited.get(prefix);
      // An empty URI is declared only where it undoes an inherited non-empty default. An existing
      // attribute of the same name is never overwritten.
      if ((uri.length() > 0 || (before != null && before.length() > 0))
          && element.getAttributeNode(name) == null) {
        element.setAttributeNS(NamespaceSpecNS, name, uri);
        // Only attributes added here are recorded, so withdrawing leaves the document's own
        // declarations alone.
        added.add(element.getAttributeNode(name));
      }
    }
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE) {
        distribute((Element) n, inScope, added);
      }
    }
  }

  /**
   * Removes the declaration attributes that {@link #distributeNSDeclarations} added.
   *
   * @param element      the root of the subtree they were added to
   * @param declarations the list <code>distributeNSDeclarations</code> returned
   */
  public static void withdrawDistributedNSDeclarations(Element element, List declarations) {
    for (int i = 0; i < declarations.size(); i++) {
      Attr attr = (Attr) declarations.get(i);
      Element owner = attr.getOwnerElement();
      // An attribute already removed has no owner element and is skipped.
      if (owner != null) {
        owner.removeAttributeNode(attr);
      }
    }
  }

  /**
   * Returns the namespace bindings of an element itself: the prefixes of its name and of its
   * attributes, and its <code>xmlns</code> attributes (which take precedence).
   *
   * @return a map from prefix (<code>""</code> for the default namespace) to namespace URI
   */
  static Map ownNamespaces(Element element) {
    Map ns = new HashMap();
    // A namespace aware element without namespace binds the default namespace to none.
    if (element.getLocalName() != null) {
      String uri = element.getNamespaceURI();
      ns.put(element.getPrefix() == null ? "" : element.getPrefix(), uri == null ? "" : uri); //$NON-NLS-1$ //$NON-NLS-2$
    }
    NamedNodeMap attrs = element.getAttributes();
    Map decls = new HashMap();
    for (int i = 0; i < attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      String name = a.getNodeName();
      if ("xmlns".equals(name)) { //$NON-NLS-1$
        decls.put("", a.getValue()); //$NON-NLS-1$
      } else if (name.startsWith("xmlns:")) { //$NON-NLS-1$
        // "xmlns:" is 6 characters; the rest is the declared prefix.
        decls.put(name.substring(6), a.getValue());
      } else if (a.getNamespaceURI() != null && a.getPrefix() != null) {
        ns.put(a.getPrefix(), a.getNamespaceURI());
      }
    }
    // Explicit declarations override the bindings implied by prefixes in use.
    ns.putAll(decls);
    // The xml prefix is bound implicitly and is never declared.
    ns.remove("xml"); //$NON-NLS-1$
    return ns;
  }
}
