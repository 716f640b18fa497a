package iaik.xml.crypto.dsig;

import iaik.xml.crypto.alg.transform.TransformServiceImpl;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the {@link Transform} interface of JSR 105. The work is done by the
 * {@link TransformService} for the algorithm URI (this library's services of an installed
 * "XSec" provider first, then any installed provider's), which reads and writes the parameter
 * elements of the <code>Transform</code> element. The enveloped-signature transform of a node-set
 * is done here.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class TransformImpl extends XmldsigDOMStructure implements Transform {

  /**
   * The algorithm URI.
   */
  protected String algorithm_;

  /**
   * The service doing the transform.
   */
  protected TransformService service_;

  /**
   * Whether the service has its parameter elements (some services read their parameters from
   * there only).
   */
  protected boolean paramsInDOM_;

  /**
   * Creates a transform.
   *
   * @param algorithm the algorithm URI
   * @param params the parameters, may be <code>null</code>
   * @throws NoSuchAlgorithmException if no provider serves the algorithm
   * @throws InvalidAlgorithmParameterException if the parameters are not valid for it
   */
  public TransformImpl(String algorithm, TransformParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // The parameters may be null. Only the algorithm is required.
    if (algorithm == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }
    algorithm_ = algorithm;
    // Throws NoSuchAlgorithmException if no provider serves the URI. init then throws
    // InvalidAlgorithmParameterException for unsuitable parameters.
    service_ = getService(algorithm);
    service_.init(params);
  }

  /**
   * Unmarshals a Transform element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if the algorithm is missing, unknown, or its parameters are not valid
   */
  public TransformImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    // unmarshalElement uses algorithm_, so it relies on unmarshalAttributes having set it first.
    unmarshal(context);
  }

  public String getLocalName() {
    return "Transform";
  }

  public String getAlgorithm() {
    return algorithm_;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return service_.getParameterSpec();
  }

  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    // Only node-set input is handled here. Octet-stream input to the enveloped-signature transform
    // still goes to the service.
    if (ENVELOPED.equals(algorithm_) && data instanceof NodeSetData) {
      return envelopedSignature((NodeSetData) data);
    }
    // A JDK service must have its parameter elements before it transforms.
    prepare(context);
    return service_.transform(data, context);
  }

  public Data transform(Data data, XMLCryptoContext context, OutputStream os)
      throws TransformException {
    if (ENVELOPED.equals(algorithm_) && data instanceof NodeSetData) {
      return envelopedSignature((NodeSetData) data);
    }
    prepare(context);
    return service_.transform(data, context, os);
  }

  /**
   * The enveloped-signature transform of a node-set: the nodes not inside the Signature that
   * holds this Transform. (The JDK's service keeps its result as a node filter that only its own
   * node-set data applies; on another node-set its result is wrong.)
   */
  private Data envelopedSignature(NodeSetData data) throws TransformException {
    // Walks up from this Transform element to the nearest enclosing ds:Signature. A Transform that
    // was never marshalled or unmarshalled has no node_ and ends in the exception below.
    Node signature = node_;
    while (signature != null && !(XMLSignature.XMLNS.equals(signature.getNamespaceURI())
        && "Signature".equals(signature.getLocalName()))) {
      signature = signature.getParentNode();
    }
    if (signature == null) {
      throw new TransformException("The enveloped-signature transform is not inside a Signature.");
    }
    List nodes = new ArrayList();
    for (Iterator it = data.iterator(); it.hasNext();) {
      Node node = (Node) it.next();
      // A DOM attribute has no parent node, so its owner element is used for the ancestry test.
      Node n = (node.getNodeType() == Node.ATTRIBUTE_NODE) ? ((Attr) node).getOwnerElement() : node;
      // Any node at or below the Signature element is dropped, including the Signature element
      // itself. All other nodes keep their input order.
      while (n != null && n != signature) {
        n = n.getParentNode();
      }
      if (n == null) {
        nodes.add(node);
      }
    }
    return new DOMNodeSetData(nodes.iterator());
  }

  /**
   * Gives a service of the JDK that has not been marshalled its parameter elements in a scratch
   * element, since it reads parameters (e.g. an InclusiveNamespaces prefix list) only from there.
   */
  private void prepare(XMLCryptoContext context) throws TransformException {
    // Done at most once. This library's services do not need it.
    if (paramsInDOM_ || service_ instanceof TransformServiceImpl) {
      return;
    }
    try {
      // The scratch element is a ds:Transform element in a new document, detached from the
      // signature being built.
      Element scratch = DOMUtils.newDocument(Boolean.TRUE, XMLSignature.XMLNS, "ds:" + getLocalName()).getDocumentElement();
      // The context is passed on only when it is a DOMCryptoContext.
      service_.marshalParams(new javax.xml.crypto.dom.DOMStructure(scratch), (context instanceof DOMCryptoContext) ? context : null);
    } catch (Exception e) {
      throw new TransformException("Failed to initialize transform " + algorithm_ + ".", e);
    }
    // Set only after success, so a failed attempt is retried on the next transform.
    paramsInDOM_ = true;
  }

  /**
   * Returns a service for the algorithm: that of the "XSec" provider if it is installed and
   * serves it, else the first one installed.
   *
   * @param algorithm the algorithm URI
   * @return the (uninitialized) service
   * @throws NoSuchAlgorithmException if no provider serves the algorithm
   */
  static TransformService getService(String algorithm) throws NoSuchAlgorithmException {
    // The "XSec" provider is preferred only if it registers a TransformService for this URI.
    // Otherwise the first installed provider that does is used.
    Provider xsec = Security.getProvider("XSec");
    if (xsec != null && xsec.getService("TransformService", algorithm) != null) {
      return TransformService.getInstance(algorithm, "DOM", xsec);
    }
    return TransformService.getInstance(algorithm, "DOM");
  }

  /**
   * Marshals the element and has the service write its parameter elements into it. An element
   * marshalled before gets a fresh service (a service may keep state bound to its old element).
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    // Re-marshalling: the new service is initialised with the old service's parameter spec. A null
    // spec passes through the cast unchanged.
    if (node_ != null) {
      try {
        TransformService service = getService(algorithm_);
        service.init((TransformParameterSpec) service_.getParameterSpec());
        service_ = service;
      } catch (Exception e) {
        throw new MarshalException("Failed to marshal transform " + algorithm_ + ".", e);
      }
    }
    Element element = (Element) super.marshal(context, parent, nextSibling);
    // This library's services write through this structure. A JDK service gets the bare element
    // wrapped in the JSR 105 DOMStructure.
    XMLStructure structure = (service_ instanceof TransformServiceImpl)
        ? (XMLStructure) this : new javax.xml.crypto.dom.DOMStructure(element);
    service_.marshalParams(structure, context);
    // Later transforms skip prepare(), since the service now has its parameter elements.
    paramsInDOM_ = true;
    return element;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    element.setAttributeNS(null, "Algorithm", algorithm_);
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
      throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Node algorithm = attributes.getNamedItemNS(null, "Algorithm");
    // Without an Algorithm attribute no service can be chosen, so unmarshalling stops here.
    if (algorithm == null) {
      throw new MarshalException("The element '" + getLocalName() + "' has no Algorithm.");
    }
    algorithm_ = algorithm.getNodeValue();
  }

  /**
   * Has the service read its parameters from the element.
   */
  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    super.unmarshalElement(context, element);
    try {
      service_ = getService(algorithm_);
      // The service reads its own parameter child elements. Its exceptions come back as
      // MarshalException.
      service_.init(new javax.xml.crypto.dom.DOMStructure(element), context);
    } catch (NoSuchAlgorithmException e) {
      throw new MarshalException("Unsupported algorithm " + algorithm_ + ".", e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new MarshalException("Invalid parameters of " + algorithm_ + ".", e);
    }
    paramsInDOM_ = true;
  }

  /**
   * The service has read the parameter elements; there are no child structures.
   */
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) {
  }
}
