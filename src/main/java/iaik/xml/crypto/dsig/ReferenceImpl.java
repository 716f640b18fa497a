package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.Utils;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the {@link Reference} interface of JSR 105. The digest is taken over the
 * dereferenced URI after the Transforms; a node-set left over is canonicalized with inclusive
 * C14N first. The digest is the <code>MessageDigest</code> registered under the DigestMethod URI.
 */
@SuppressWarnings({ "rawtypes" })
public class ReferenceImpl extends ReferenceType implements Reference {

  /**
   * The digest method.
   */
  protected DigestMethodImpl digestMethod_;

  /**
   * The digest value, <code>null</code> until generated.
   */
  protected byte[] digestValue_;

  /**
   * The digest value calculated on validation.
   */
  protected byte[] calculatedDigestValue_;

  /**
   * The marshalled DigestValue element.
   */
  protected Element digestValueElement_;

  /**
   * Whether this reference has been validated, and the result.
   */
  protected boolean validated_, valid_;

  /**
   * Creates a reference without Transforms.
   *
   * @param uri the URI, may be <code>null</code>
   * @param digestMethod the digest method (a {@link DigestMethodImpl})
   */
  public ReferenceImpl(String uri, DigestMethod digestMethod) {
    this(uri, digestMethod, null, null, null);
  }

  /**
   * Creates a reference.
   *
   * @param uri the URI, may be <code>null</code>
   * @param digestMethod the digest method (a {@link DigestMethodImpl})
   * @param transforms the Transforms of this library, may be <code>null</code>
   * @param type the type, may be <code>null</code>
   * @param id the Id, may be <code>null</code>
   * @throws IllegalArgumentException if the URI is not RFC 2396 compliant
   */
  public ReferenceImpl(String uri, DigestMethod digestMethod, List transforms, String type, String id) {
    super(uri, type);
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null.");
    }
    // The cast throws ClassCastException for a DigestMethod not created by this library.
    digestMethod_ = (DigestMethodImpl) digestMethod;
    List list = Utils.copyList(transforms, Transform.class, "transforms", true, true);
    // An absent or empty list leaves transforms_ null, so no Transforms element is marshalled for
    // it.
    if (!list.isEmpty()) {
      transforms_ = new TransformsType(list);
    }
    id_ = id;
  }

  /**
   * Unmarshals a Reference element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if DigestMethod or DigestValue is missing
   */
  public ReferenceImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    unmarshal(context);
    // A Reference needs both a DigestMethod and a DigestValue; a missing one makes the element
    // incomplete.
    if (digestMethod_ == null || digestValue_ == null) {
      throw new MarshalException("The content of element '" + node.getLocalName() + "' is not complete.");
    }
  }

  public String getLocalName() {
    return "Reference";
  }

  public String getURI() {
    return (uri_ == null) ? null : uri_.toString();
  }

  public String getType() {
    return type_;
  }

  public List getTransforms() {
    return (transforms_ == null) ? Collections.EMPTY_LIST : transforms_.getTransforms();
  }

  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }

  public byte[] getDigestValue() {
    // A copy is returned so callers cannot change the stored value; the same holds for the
    // calculated value below.
    return (digestValue_ == null) ? null : (byte[]) digestValue_.clone();
  }

  public byte[] getCalculatedDigestValue() {
    return (calculatedDigestValue_ == null) ? null : (byte[]) calculatedDigestValue_.clone();
  }

  /**
   * Returns <code>null</code>: the dereferenced data is not cached.
   */
  public Data getDereferencedData() {
    return null;
  }

  /**
   * Returns <code>null</code>: the digest input is not cached.
   */
  public InputStream getDigestInputStream() {
    return null;
  }

  public boolean validate(XMLValidateContext context) throws XMLSignatureException {
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    // The result is cached. Later calls return the first outcome without digesting again, even
    // when given another context.
    if (!validated_) {
      calculatedDigestValue_ = digest(context);
      // The digest just calculated is compared with the value read from the DigestValue element.
      valid_ = MessageDigest.isEqual(calculatedDigestValue_, digestValue_);
      validated_ = true;
    }
    return valid_;
  }

  /**
   * Calculates the digest value and writes it into the marshalled DigestValue element.
   *
   * @param context the sign context
   * @throws XMLSignatureException if the digest cannot be calculated
   * @throws MarshalException if this reference is not marshalled
   */
  public void generateDigestValue(DOMCryptoContext context) throws XMLSignatureException, MarshalException {
    // The value is written into the marshalled DigestValue element, so marshal must run first.
    if (digestValueElement_ == null) {
      throw new MarshalException("Element hasn't been marshaled yet");
    }
    digestValue_ = digest(context);
    addBytesToElement(digestValueElement_, digestValue_, context);
  }

  /**
   * Calculates the digest values of references, in order.
   *
   * @param references the {@link ReferenceImpl}s
   * @param context the sign context
   * @throws XMLSignatureException if a digest cannot be calculated
   * @throws MarshalException if a reference is not marshalled
   */
  static void generateDigestValues(List references, DOMCryptoContext context)
      throws XMLSignatureException, MarshalException {
    // References are digested in list order. If one fails, the ones before it already hold their
    // new values.
    for (Iterator it = references.iterator(); it.hasNext();) {
      ((ReferenceImpl) it.next()).generateDigestValue(context);
    }
  }

  /**
   * Dereferences, transforms, canonicalizes a node-set and digests.
   */
  private byte[] digest(XMLCryptoContext context) throws XMLSignatureException {
    try {
      Data data = dereference(context);
      // A node-set left after the Transforms is canonicalized with inclusive C14N, without
      // comments, to get octets to digest.
      if (data instanceof NodeSetData) {
        TransformService c14n = TransformImpl.getService(CanonicalizationMethod.INCLUSIVE);
        c14n.init(null);
        data = c14n.transform(data, context);
      }
      // Data that is neither a node-set nor octets cannot be digested.
      if (!(data instanceof OctetStreamData)) {
        throw new XMLSignatureException("The transforms of reference '" + getURI() + "' yield no octets.");
      }
      // The MessageDigest is looked up by the DigestMethod URI itself, so a provider must register
      // the algorithm under that URI.
      MessageDigest md = MessageDigest.getInstance(digestMethod_.getAlgorithm());
      InputStream in = ((OctetStreamData) data).getOctetStream();
      // The octets are streamed in 4096-byte chunks, so the whole input is never held in memory.
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) != -1;) {
        md.update(buffer, 0, n);
      }
      return md.digest();
    } catch (XMLSignatureException e) {
      throw e;
    } catch (Exception e) {
      throw new XMLSignatureException("Failed to digest reference '" + getURI() + "'. " + e.getMessage(), e);
    }
  }

  /**
   * Marshals the element and appends the DigestValue element (with the value, if there is one).
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Element element = (Element) super.marshal(context, parent, nextSibling);
    // The context's prefix for the namespace is used, falling back to the context default.
    String prefix = context.getNamespacePrefix(getNamespace(), context.getDefaultNamespacePrefix());
    digestValueElement_ = element.getOwnerDocument().createElementNS(getNamespace(), getQualifiedName(prefix, "DigestValue"));
    // DigestValue is appended after the children written by super.marshal (Transforms, then
    // DigestMethod), which matches the schema order.
    element.appendChild(digestValueElement_);
    // Before signing, the element stays empty until generateDigestValue fills it.
    if (digestValue_ != null) {
      addBytesToElement(digestValueElement_, digestValue_, context);
    }
    return element;
  }

  protected List getChildStructures() {
    List structures = super.getChildStructures();
    // DigestMethod is added after the Transforms the superclass contributes, giving the order the
    // schema requires.
    structures.add(digestMethod_);
    return structures;
  }

  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    if (child instanceof DigestMethodImpl) {
      digestMethod_ = (DigestMethodImpl) child;
    }
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    // When there is no URI, no URI attribute is written.
    if (uri_ != null) {
      element.setAttributeNS(null, "URI", uri_.toString());
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    unmarshalURIAttribute(attributes);
  }

  /**
   * Reads the DigestValue child.
   */
  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    super.unmarshalElement(context, element);
    // Every child is scanned. If there are several DigestValue elements in the namespace, the last
    // one wins.
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && "DigestValue".equals(n.getLocalName())
          && getNamespace().equals(n.getNamespaceURI())) {
        digestValue_ = getBytesFromElement((Element) n);
      }
    }
  }
}
