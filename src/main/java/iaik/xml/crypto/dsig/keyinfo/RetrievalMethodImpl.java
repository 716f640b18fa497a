package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.dsig.TransformsType;
import iaik.xml.crypto.utils.URI;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The ds:RetrievalMethod element: a reference (URI, Type and Transforms) to key information
 * elsewhere.
 */
@SuppressWarnings("rawtypes")
public class RetrievalMethodImpl extends ReferenceType implements RetrievalMethod {

  /**
   * Creates a RetrievalMethod, like
   * <code>KeyInfoFactory.newRetrievalMethod(String, String, List)</code>.
   *
   * @param uri the URI
   * @param type the type, may be <code>null</code>
   * @param transforms the Transforms (this library's), may be <code>null</code> or empty
   * @throws IllegalArgumentException if the URI is not RFC 2396 compliant
   */
  public RetrievalMethodImpl(String uri, String type, List transforms) {
    // The URI reaches the superclass before the null check, because a constructor call must come
    // first.
    super(uri, type);
    if (uri == null) {
      throw new NullPointerException("Argument 'uri' must not be null.");
    }
    // An empty list is treated like null: no Transforms element is kept.
    if (transforms != null && !transforms.isEmpty()) {
      transforms_ = new TransformsType(transforms);
    }
  }

  /**
   * Unmarshals a RetrievalMethod element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if the element is not valid
   */
  public RetrievalMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
    // Checked after unmarshal, since uri_ is only set while reading the attributes.
    if (uri_ == null) {
      throw new MarshalException("RetrievalMethod needs a URI.");
    }
  }

  public String getLocalName() {
    return "RetrievalMethod";
  }

  public String getURI() {
    // getURI must tolerate an unset URI while unmarshalling is still in progress.
    return uri_ == null ? null : uri_.toString();
  }

  public String getType() {
    return type_;
  }

  public List getTransforms() {
    // Without Transforms an immutable empty list is returned, never null.
    return transforms_ == null ? Collections.EMPTY_LIST : transforms_.getTransforms();
  }

  /**
   * Dereferences the URI and applies the Transforms.
   *
   * @param context the context
   * @return the retrieved data
   * @throws URIReferenceException if dereferencing or a Transform fails
   */
  public Data dereference(XMLCryptoContext context) throws URIReferenceException {
    try {
      return super.dereference(context);
    } catch (TransformException e) {
      // RetrievalMethod.dereference may throw only URIReferenceException, so a Transform failure
      // is wrapped in one.
      throw new URIReferenceException("A Transform of the RetrievalMethod failed.", e);
    }
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    // The URI attribute is always written; both constructors reject a missing URI.
    element.setAttributeNS(null, "URI", uri_.toString());
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    // This sets uri_; the node constructor checks it afterwards.
    unmarshalURIAttribute(attributes);
  }
}
