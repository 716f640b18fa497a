/*
 * Holds the certificates, CRLs, subject names, key identifiers, issuer-serial pairs and other
 * structures of an X509Data element in one ordered list, and converts between that list and the
 * DOM. The list is filled either from the constructor argument or by unmarshalStructures reading
 * the child elements, and marshal writes its entries back as child elements in the same order.
 * Each entry type is mapped to a child element name in both directions, and elements this class
 * does not recognise are kept as wrapped nodes so they survive a round trip.
 */
package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ds:X509Data element. Its content, as in <code>X509Data.getContent()</code>:
 * X509Certificate (X509Certificate), X509CRL (X509CRL), String (X509SubjectName), byte[]
 * (X509SKI), X509IssuerSerial (X509IssuerSerial), and XMLStructures for other elements.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class X509DataImpl extends XmldsigDOMStructure implements X509Data {

  /**
   * The content.
   */
  protected List content_ = new ArrayList();

  /**
   * Creates an X509Data, like <code>KeyInfoFactory.newX509Data(List)</code>.
   *
   * @param content the content: X509Certificate, X509CRL, String, byte[], X509IssuerSerial or
   *          XMLStructure entries
   */
  public X509DataImpl(List content) {
    // An empty list is rejected because the element needs at least one child, the same rule
    // unmarshalStructures enforces on parsed input.
    if (content == null || content.isEmpty()) {
      throw new IllegalArgumentException("Argument 'content' must not be null or empty.");
    }
    for (Iterator it = content.iterator(); it.hasNext();) {
      Object next = it.next();
      // An X509IssuerSerial passes this check as an XMLStructure, since that interface extends
      // XMLStructure.
      if (!(next instanceof String || next instanceof byte[] || next instanceof X509Certificate
          || next instanceof X509CRL || next instanceof XMLStructure)) {
        throw new ClassCastException("Unsupported X509Data content: " + next);
      }
      // Entries keep their order, so marshal writes the children in the order the caller supplied
      // them.
      content_.add(next);
    }
  }

  /**
   * Unmarshals an X509Data element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if the element is not valid
   */
  public X509DataImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  public String getLocalName() {
    return "X509Data";
  }

  // The returned view is read-only, but it still shows any later changes to content_.
  public List getContent() {
    return Collections.unmodifiableList(content_);
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    // The superclass creates the X509Data element itself, and the loop below then appends one
    // child per entry.
    Element element = (Element) super.marshal(context, parent, nextSibling);
    try {
      for (Iterator it = content_.iterator(); it.hasNext();) {
        Object next = it.next();
        if (next instanceof X509Certificate) {
          addBytesToElement(addChild(element, "X509Certificate"), ((X509Certificate) next).getEncoded(), context);
        } else if (next instanceof X509CRL) {
          addBytesToElement(addChild(element, "X509CRL"), ((X509CRL) next).getEncoded(), context);
        } else if (next instanceof String) {
          DOMUtils.addTextToElement(addChild(element, "X509SubjectName"), (String) next);
        } else if (next instanceof byte[]) {
          addBytesToElement(addChild(element, "X509SKI"), (byte[]) next, context);
        } else if (next instanceof X509IssuerSerial) {
          X509IssuerSerial issuerSerial = (X509IssuerSerial) next;
          Element child = addChild(element, "X509IssuerSerial");
          DOMUtils.addTextToElement(addChild(child, "X509IssuerName"), issuerSerial.getIssuerName());
          // The serial number is written in decimal, which is the form unmarshalIssuerSerial
          // parses back with new BigInteger(String).
          DOMUtils.addTextToElement(addChild(child, "X509SerialNumber"), issuerSerial.getSerialNumber().toString());
        } else if (next instanceof DOMStructure) {
          ((DOMStructure) next).marshal(context, element, null);
        } else if (next instanceof javax.xml.crypto.dom.DOMStructure) {
          Node node = ((javax.xml.crypto.dom.DOMStructure) next).getNode();
          // importNode copies the foreign node deeply into this element's document, so the node in
          // its original tree stays where it is.
          element.appendChild(DOMUtils.getOwnerDocument(element).importNode(node, true));
        } else {
          throw new MarshalException("Unsupported X509Data content: " + next);
        }
      }
    } catch (GeneralSecurityException e) {
      // getEncoded throws CertificateEncodingException or CRLException, and both of these are
      // GeneralSecurityExceptions.
      throw new MarshalException("Failed to encode X509Data content.", e);
    }
    return element;
  }

  /**
   * Appends an element of the given local name in the namespace of <code>parent</code>.
   */
  private Element addChild(Element parent, String localName) {
    // The child takes the prefix of its parent, so the output uses a single prefix throughout, for
    // example ds:X509Certificate under ds:X509Data.
    Element child = DOMUtils.getOwnerDocument(parent).createElementNS(getNamespace(),
        getQualifiedName(parent.getPrefix(), localName));
    parent.appendChild(child);
    return child;
  }

  /**
   * Reads the content; unknown elements are wrapped.
   */
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context)
      throws MarshalException {
    try {
      for (int i = 0; i < children.getLength(); i++) {
        Node child = children.item(i);
        // Whitespace text, comments and processing instructions between children are ignored.
        if (child.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        // An element in another namespace gets an empty name, so it misses every branch below and
        // is wrapped.
        String name = getNamespace().equals(child.getNamespaceURI()) ? child.getLocalName() : "";
        if (name.equals("X509Certificate")) {
          content_.add(CertificateFactory.getInstance("X.509").generateCertificate(
              new ByteArrayInputStream(getBytesFromElement((Element) child))));
        } else if (name.equals("X509CRL")) {
          content_.add(CertificateFactory.getInstance("X.509").generateCRL(
              new ByteArrayInputStream(getBytesFromElement((Element) child))));
        } else if (name.equals("X509SubjectName")) {
          // The subject name is kept as raw, untrimmed text.
          content_.add(child.getTextContent());
        } else if (name.equals("X509SKI")) {
          content_.add(getBytesFromElement((Element) child));
        } else if (name.equals("X509IssuerSerial")) {
          content_.add(unmarshalIssuerSerial((Element) child));
        } else {
          content_.add(wrapNode(child));
        }
      }
    } catch (GeneralSecurityException e) {
      throw new MarshalException("Invalid X509Data content.", e);
    }
    // An element that has only text or comments fails here, as does one with no children at all.
    if (content_.isEmpty()) {
      throw new MarshalException("X509Data must not be empty.");
    }
  }

  /**
   * Reads an X509IssuerSerial element.
   */
  private X509IssuerSerialImpl unmarshalIssuerSerial(Element element) throws MarshalException {
    String issuerName = null, serialNumber = null;
    // Children are matched by local name only, without checking their namespace, and if a name
    // occurs twice the last one wins.
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
      if ("X509IssuerName".equals(child.getLocalName())) {
        issuerName = child.getTextContent();
      } else if ("X509SerialNumber".equals(child.getLocalName())) {
        // The text is trimmed because BigInteger rejects whitespace; for example " 42 " becomes
        // 42.
        serialNumber = child.getTextContent().trim();
      }
    }
    try {
      // A missing serial number leaves null, which makes the BigInteger constructor throw
      // NullPointerException; a missing issuer name makes the X509IssuerSerialImpl constructor
      // throw it; and non-decimal text throws NumberFormatException. All three become a
      // MarshalException.
      return new X509IssuerSerialImpl(issuerName, new BigInteger(serialNumber));
    } catch (RuntimeException e) {
      throw new MarshalException("Invalid X509IssuerSerial.", e);
    }
  }
}
