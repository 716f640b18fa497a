package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the {@link SignedInfo} interface of JSR 105. The signature value is taken
 * over the <code>SignedInfo</code> element canonicalized with its CanonicalizationMethod.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class SignedInfoImpl extends XmldsigDOMStructure implements SignedInfo {

  /**
   * The canonicalization method.
   */
  protected CanonicalizationMethodImpl canonicalizationMethod_;

  /**
   * The signature method.
   */
  protected SignatureMethodImpl signatureMethod_;

  /**
   * The {@link ReferenceImpl}s.
   */
  protected List references_;

  /**
   * The Id, may be <code>null</code>.
   */
  protected String id_;

  /**
   * The last canonicalized SignedInfo.
   */
  protected byte[] canonicalizedData_;

  /**
   * Creates a SignedInfo.
   *
   * @param canonicalizationMethod a {@link CanonicalizationMethodImpl}
   * @param signatureMethod a {@link SignatureMethodImpl}
   * @param references the {@link ReferenceImpl}s, not empty
   */
  public SignedInfoImpl(CanonicalizationMethod canonicalizationMethod, SignatureMethod signatureMethod,
      List references) {
    this(canonicalizationMethod, signatureMethod, references, null);
  }

  /**
   * Creates a SignedInfo.
   *
   * @param canonicalizationMethod a {@link CanonicalizationMethodImpl}
   * @param signatureMethod a {@link SignatureMethodImpl}
   * @param references the {@link ReferenceImpl}s, not empty
   * @param id the Id, may be <code>null</code>
   */
  public SignedInfoImpl(CanonicalizationMethod canonicalizationMethod, SignatureMethod signatureMethod,
      List references, String id) {
    // Only these two are checked here. The casts below throw ClassCastException for
    // CanonicalizationMethod or SignatureMethod objects of another implementation.
    if (canonicalizationMethod == null || signatureMethod == null) {
      throw new NullPointerException("Arguments 'canonicalizationMethod' and 'signatureMethod' must not be null.");
    }
    canonicalizationMethod_ = (CanonicalizationMethodImpl) canonicalizationMethod;
    signatureMethod_ = (SignatureMethodImpl) signatureMethod;
    references_ = Utils.copyList(references, ReferenceImpl.class, "references", false, false);
    id_ = id;
  }

  /**
   * Unmarshals a SignedInfo element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if CanonicalizationMethod, SignatureMethod or References are missing
   */
  public SignedInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // references_ must exist before unmarshal(), because putChildStructure adds each Reference to
    // it while the children are read.
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    references_ = new ArrayList();
    unmarshal(context);
    // Runs after unmarshal(), so a SignedInfo missing any of its three parts is rejected. A
    // SignedInfo without a single Reference is rejected too.
    if (canonicalizationMethod_ == null || signatureMethod_ == null || references_.isEmpty()) {
      throw new MarshalException("The content of element '" + node.getLocalName() + "' is not complete.");
    }
  }

  public String getLocalName() {
    return "SignedInfo";
  }

  public CanonicalizationMethod getCanonicalizationMethod() {
    return canonicalizationMethod_;
  }

  public SignatureMethod getSignatureMethod() {
    return signatureMethod_;
  }

  public List getReferences() {
    // This is a read-only view, not a snapshot, so it reflects later additions to references_.
    return Collections.unmodifiableList(references_);
  }

  public String getId() {
    return id_;
  }

  /**
   * Returns the SignedInfo as last canonicalized for signing or validating.
   *
   * @return the canonical octets, <code>null</code> if not canonicalized yet
   */
  public InputStream getCanonicalizedData() {
    // Each call gets a new stream over the same octets, so every caller reads from the start. The
    // octets change with every sign or validate.
    return (canonicalizedData_ == null) ? null : new ByteArrayInputStream(canonicalizedData_);
  }

  /**
   * Calculates the digest values of the references of the marshalled SignedInfo.
   *
   * @param context the sign context
   * @throws XMLSignatureException if a digest cannot be calculated
   * @throws MarshalException if the references are not marshalled
   */
  public void generateReferences(DOMCryptoContext context) throws XMLSignatureException, MarshalException {
    // Call this before calculateSignatureValue. The signature covers the SignedInfo as it is at
    // that moment, including its references' digest values.
    ReferenceImpl.generateDigestValues(references_, context);
  }

  /**
   * Canonicalizes the marshalled SignedInfo and signs it.
   *
   * @param context the sign context
   * @param key the signing key
   * @return the signature value
   * @throws XMLSignatureException if canonicalization or signing fails
   */
  public byte[] calculateSignatureValue(DOMCryptoContext context, Key key) throws XMLSignatureException {
    // Requires a marshalled SignedInfo; otherwise canonicalize throws.
    return signatureMethod_.sign(key, canonicalize(context));
  }

  /**
   * Validates all references.
   *
   * @param context the validate context
   * @return <code>true</code> if every reference digest matches
   * @throws XMLSignatureException if a digest cannot be calculated
   */
  public boolean validateReferences(XMLValidateContext context) throws XMLSignatureException {
    // Starts true, so an empty reference list counts as valid.
    boolean valid = true;
    for (Iterator it = references_.iterator(); it.hasNext();) {
      // The non-short-circuit &= validates every reference even after one has failed, so each
      // reference gets its own result.
      valid &= ((ReferenceImpl) it.next()).validate(context);
    }
    return valid;
  }

  /**
   * Canonicalizes the SignedInfo and verifies the signature value.
   *
   * @param context the validate context
   * @param signatureValue the signature value
   * @param key the verification key
   * @return <code>true</code> if the value is valid
   * @throws XMLSignatureException if canonicalization or verification fails
   */
  public boolean validateSignatureValue(XMLValidateContext context, byte[] signatureValue, Key key)
      throws XMLSignatureException {
    return signatureMethod_.verify(key, canonicalize(context), signatureValue);
  }

  /**
   * Canonicalizes the SignedInfo element with the canonicalization method.
   */
  private byte[] canonicalize(XMLCryptoContext context) throws XMLSignatureException {
    // node_ is set only by unmarshalling or marshalling. A SignedInfo built from the constructor
    // cannot be signed before it is marshalled.
    if (node_ == null) {
      throw new XMLSignatureException("SignedInfo hasn't been marshaled yet");
    }
    try {
      // The canonicalization method gets the SignedInfo element's node-set, not the whole
      // document.
      Data data = canonicalizationMethod_.transform(new DOMNodeSetData(new Traverser(node_, true, true)), context);
      // A canonicalization method that returns a node-set gives nothing to sign, so this is an
      // error rather than a fallback.
      if (!(data instanceof OctetStreamData)) {
        throw new XMLSignatureException("Canonicalization of SignedInfo yields no octets.");
      }
      // Kept so that getCanonicalizedData returns what was last signed or verified. It is
      // overwritten on every call.
      canonicalizedData_ = ((OctetStreamData) data).getOctetStream().readAllBytes();
      return canonicalizedData_;
    } catch (TransformException | IOException e) {
      throw new XMLSignatureException("Failed to canonicalize SignedInfo. " + e.getMessage(), e);
    }
  }

  protected List getChildStructures() {
    // The order matches the schema order of SignedInfo's children: CanonicalizationMethod,
    // SignatureMethod, then the References.
    List structures = super.getChildStructures();
    structures.add(canonicalizationMethod_);
    structures.add(signatureMethod_);
    structures.addAll(references_);
    return structures;
  }

  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    // If an element repeats the method, the later one replaces the earlier one. References are
    // appended in document order.
    if (child instanceof CanonicalizationMethodImpl) {
      canonicalizationMethod_ = (CanonicalizationMethodImpl) child;
    } else if (child instanceof SignatureMethodImpl) {
      signatureMethod_ = (SignatureMethodImpl) child;
    } else if (child instanceof ReferenceImpl) {
      references_.add(child);
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    return createIDAttribute(element, id_);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }
}
