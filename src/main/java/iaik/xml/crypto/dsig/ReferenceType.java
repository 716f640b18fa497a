package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.utils.URIException;

import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Base of the references that carry Transforms (the XML Signature Reference and the XML
 * Encryption CipherReference): an optional <code>Id</code> and <code>Type</code> attribute and a
 * Transforms child. Subclasses read and write the <code>URI</code> attribute.
 */
@SuppressWarnings({ "rawtypes" })
public abstract class ReferenceType extends XmldsigDOMStructure implements DOMURIReference {

  /**
   * The URI, <code>null</code> if absent.
   */
  protected URI uri_;

  /**
   * The type, <code>null</code> if absent.
   */
  protected String type_;

  /**
   * The Id, <code>null</code> if absent.
   */
  protected String id_;

  /**
   * The Transforms, <code>null</code> if there are none.
   */
  protected TransformsType transforms_;

  /**
   * Creates a reference to be unmarshalled from <code>node</code>.
   *
   * @param node the element
   */
  protected ReferenceType(Node node) {
    super(node);
  }

  /**
   * Creates a reference.
   *
   * @param uri the URI, may be <code>null</code>
   * @param type the type, may be <code>null</code>
   * @throws IllegalArgumentException if the URI is not RFC 2396 compliant
   */
  protected ReferenceType(String uri, String type) {
    if (uri != null) {
      try {
        // The URI is parsed eagerly. API callers get an unchecked IllegalArgumentException, while
        // unmarshalling reports the same problem as a MarshalException.
        uri_ = new URI(uri);
      } catch (URIException e) {
        throw new IllegalArgumentException("The URI '" + uri + "' is not RFC 2396 compliant. " + e.getMessage());
      }
    }
    type_ = type;
  }

  public String getId() {
    return id_;
  }

  /**
   * Returns the <code>URI</code> attribute node, <code>null</code> if not marshalled.
   */
  public Node getHere() {
    // This is the URI attribute node of the element this object was marshalled to or unmarshalled
    // from. It is null before either, or when the attribute is absent.
    return (node_ instanceof Element) ? ((Element) node_).getAttributeNodeNS(null, "URI") : null;
  }

  /**
   * Dereferences the URI (with the context's URIDereferencer, else {@link URIDereferencerImpl})
   * and applies the Transforms in order.
   *
   * @param context the context
   * @return the transformed data
   * @throws URIReferenceException if the URI cannot be dereferenced
   * @throws TransformException if a Transform fails
   */
  public Data dereference(XMLCryptoContext context) throws URIReferenceException, TransformException {
    // A context without a dereferencer gets a new URIDereferencerImpl on every call.
    URIDereferencer dereferencer = context.getURIDereferencer();
    if (dereferencer == null) {
      dereferencer = new URIDereferencerImpl();
    }
    Data data = dereferencer.dereference(this, context);
    if (transforms_ != null) {
      List transforms = transforms_.getTransforms();
      // Transforms run in document order, each taking the output of the one before.
      for (Iterator it = transforms.iterator(); it.hasNext();) {
        data = ((Transform) it.next()).transform(data, context);
      }
    }
    return data;
  }

  protected List getChildStructures() {
    List structures = super.getChildStructures();
    // The Transforms child is marshalled only when there is at least one transform.
    if (transforms_ != null) {
      structures.add(transforms_);
    }
    return structures;
  }

  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    if (child instanceof TransformsType) {
      transforms_ = (TransformsType) child;
    }
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    if (type_ != null) {
      element.setAttributeNS(null, "Type", type_);
    }
  }

  // The Id attribute is created only through createIDAttribute, which receives id_ even when it is
  // null.
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    return createIDAttribute(element, id_);
  }

  /**
   * Reads the <code>URI</code> attribute, if present, into <code>uri_</code> (for the subclasses
   * that carry it as an attribute of their own element).
   *
   * @param attributes the attributes
   * @throws MarshalException if the URI is not RFC 2396 compliant
   */
  protected void unmarshalURIAttribute(NamedNodeMap attributes) throws MarshalException {
    // The attribute is looked up without a namespace, as it is written. If it is absent, uri_
    // keeps its value.
    Node uri = attributes.getNamedItemNS(null, "URI");
    if (uri != null) {
      try {
        uri_ = new URI(uri.getNodeValue());
      } catch (URIException e) {
        throw new MarshalException("The URI '" + uri.getNodeValue() + "' is not RFC 2396 compliant.", e);
      }
    }
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Node type = attributes.getNamedItemNS(null, "Type");
    // An absent Type attribute maps to null, and marshalAttributes then writes none.
    type_ = (type == null) ? null : type.getNodeValue();
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }
}
