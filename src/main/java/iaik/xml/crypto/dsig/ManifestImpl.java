package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of the {@link Manifest} interface of JSR 105: a list of references, digested
 * like those of the SignedInfo.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ManifestImpl extends XmldsigDOMStructure implements Manifest {

  /**
   * The {@link ReferenceImpl}s.
   */
  protected List references_;

  /**
   * The Id, may be <code>null</code>.
   */
  protected String id_;

  /**
   * Creates a Manifest.
   *
   * @param references the {@link ReferenceImpl}s, not empty
   * @param id the Id, may be <code>null</code>
   */
  public ManifestImpl(List references, String id) {
    references_ = Utils.copyList(references, ReferenceImpl.class, "references", false, false);
    id_ = id;
  }

  /**
   * Unmarshals a Manifest element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if it holds no Reference
   */
  public ManifestImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    // The list must exist before unmarshal, because putChildStructure appends each Reference child
    // to it while the element is read.
    references_ = new ArrayList();
    unmarshal(context);
    // A Manifest must hold at least one Reference, so an element without one is refused.
    if (references_.isEmpty()) {
      throw new MarshalException("The content of element '" + node.getLocalName() + "' is not complete.");
    }
  }

  public String getLocalName() {
    return "Manifest";
  }

  public String getId() {
    return id_;
  }

  public List getReferences() {
    // The view is read-only, so references can be added only through the constructors or
    // unmarshalling.
    return Collections.unmodifiableList(references_);
  }

  /**
   * Calculates the digest values of the references of the marshalled Manifest.
   *
   * @param context the sign context
   * @throws XMLSignatureException if a digest cannot be calculated
   * @throws MarshalException if the references are not marshalled
   */
  public void generateReferences(DOMCryptoContext context) throws XMLSignatureException, MarshalException {
    // Every reference must have been marshalled first, since each writes its value into its own
    // DigestValue element. They are digested in list order.
    ReferenceImpl.generateDigestValues(references_, context);
  }

  protected List getChildStructures() {
    // The superclass children come first and the references follow in list order. This is the
    // order in which they are marshalled.
    List structures = super.getChildStructures();
    structures.addAll(references_);
    return structures;
  }

  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    // Other children are left to the superclass; only Reference children are collected here.
    if (child instanceof ReferenceImpl) {
      references_.add(child);
    }
  }

  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    return createIDAttribute(element, id_);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    // The Id is read after the inherited attributes and kept for marshalIDAttribute.
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }
}
