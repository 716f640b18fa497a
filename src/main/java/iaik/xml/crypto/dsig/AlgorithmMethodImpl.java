package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.NoSuchAlgorithmWithCauseException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Nodes;
import iaik.xml.crypto.utils.Serializer;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class of the algorithm method elements (DigestMethod, EncryptionMethod, AgreementMethod,
 * ...): an <code>Algorithm</code> attribute and parameter child elements.
 * <p>
 * The parameters are held as {@link AlgorithmParameters} of the algorithm URI, in their "XML"
 * encoding: a parameter spec given on construction is marshalled through that encoding, and the
 * parameter elements of an unmarshalled method are decoded through it.</p>
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public abstract class AlgorithmMethodImpl extends DOMStructure implements AlgorithmMethod {

  /**
   * The algorithm URI.
   */
  protected String algorithm_;

  /**
   * The parameter spec, may be <code>null</code>.
   */
  protected AlgorithmParameterSpec spec_;

  /**
   * The algorithm parameters, <code>null</code> until looked up or if there are none.
   */
  protected AlgorithmParameters params_;

  /**
   * The parameter child structures.
   */
  protected List paramStructures_ = new ArrayList();

  /**
   * Creates an algorithm method.
   *
   * @param algorithm the algorithm URI
   * @param params the parameters, may be <code>null</code>
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   * @throws InvalidAlgorithmParameterException if the parameters are not valid
   */
  protected AlgorithmMethodImpl(String algorithm, AlgorithmParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    if (algorithm == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }
    // The spec is not checked here. It is first used, and can fail, when the parameters are looked
    // up, for example on marshal.
    algorithm_ = algorithm;
    spec_ = params;
  }

  /**
   * Creates an algorithm method to be unmarshalled from <code>node</code>.
   *
   * @param node the element
   */
  protected AlgorithmMethodImpl(Node node) {
    super(node);
  }

  public String getAlgorithm() {
    return algorithm_;
  }

  public AlgorithmParameterSpec getParameterSpec() {
    return spec_;
  }

  /**
   * Creates the algorithm instance of the subclass; this base has none.
   *
   * @param purpose the purpose, may be <code>null</code>
   * @throws NoSuchAlgorithmException if the algorithm is not available
   */
  protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException {
  }

  /**
   * Creates the algorithm instance for the given purpose.
   *
   * @param purpose the purpose, may be <code>null</code>
   * @throws NoSuchAlgorithmException if the algorithm is not available
   */
  protected void getAlgorithmInstance(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException {
    getAlgorithmInstanceUncaught(purpose);
  }

  /**
   * Looks up the algorithm parameters and initializes them from the spec or the parameter
   * elements. <code>params_</code> stays <code>null</code> if there are no parameters, or no
   * provider serves parameters for the algorithm.
   *
   * @param purpose the purpose, may be <code>null</code>
   * @throws NoSuchAlgorithmException if the parameters are not valid
   */
  protected void getParamInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException {
    // Parameters are looked up only once. Without a spec or parameter elements there is nothing to
    // initialize.
    if (params_ != null || (spec_ == null && paramStructures_.isEmpty())) {
      return;
    }
    AlgorithmParameters params;
    try {
      // A delegation provider for this algorithm is preferred; otherwise any installed provider is
      // asked by the URI.
      Provider delegationProvider = XSecProvider.getDelegationProvider("AlgorithmParameters." + algorithm_, purpose);
      params = (delegationProvider != null)
          ? AlgorithmParameters.getInstance(algorithm_, delegationProvider)
          : AlgorithmParameters.getInstance(algorithm_);
    } catch (NoSuchAlgorithmException e) {
      // no parameters for this algorithm
      return;
    }
    // A failed init leaves params_ null, so the next call tries again.
    try {
      // A spec takes precedence over parameter elements.
      if (spec_ != null) {
        params.init(spec_);
      } else {
        // The parameter elements are serialized in order into one byte stream and decoded in the
        // "XML" format.
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        List nodes = new ArrayList();
        Iterator it = paramStructures_.iterator();
        while (it.hasNext()) {
          nodes.add(((DOMStructure) it.next()).getNode());
        }
        new Serializer(Nodes.nodeList(nodes), encoded).serialize();
        params.init(encoded.toByteArray(), "XML");
      }
    } catch (Exception e) {
      throw new NoSuchAlgorithmWithCauseException("Invalid parameters for " + algorithm_ + ".", e);
    }
    params_ = params;
  }

  public String getNamespace() {
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    // Parameter structures are built from the spec only once, so marshalling again, or after
    // unmarshalling, reuses the existing ones. If no provider serves the parameters, the spec
    // produces no elements.
    if (paramStructures_.isEmpty() && spec_ != null) {
      try {
        getParamInstanceUncaught(null);
        byte[] encoded = (params_ != null) ? params_.getEncoded("XML") : null;
        if (encoded != null) {
          // The children of the parsed document element become the parameter structures; unknown
          // ones are wrapped and copied as they are.
          Document document = DOMUtils.parse(new WrapInputStream(new ByteArrayInputStream(encoded), null), null, null, context);
          for (Node child = document.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
              DOMStructure structure = getInstance(child, context);
              paramStructures_.add((structure != null) ? structure : wrapNode(child));
            }
          }
        }
      } catch (Exception e) {
        // Parse, lookup and encoding failures all surface as a MarshalException.
        throw new MarshalException("Failed to marshal the parameters of " + algorithm_ + ".", e);
      }
    }
    return super.marshal(context, parent, nextSibling);
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    // The attribute is written without a namespace, after the base class has added the namespace
    // declaration.
    element.setAttributeNS(null, "Algorithm", algorithm_);
  }

  protected List getChildStructures() {
    List structures = super.getChildStructures();
    // The parameters follow any base children.
    structures.addAll(paramStructures_);
    return structures;
  }

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    Node algorithm = attributes.getNamedItemNS(null, "Algorithm");
    // Without the attribute the algorithm stays null.
    if (algorithm != null) {
      algorithm_ = algorithm.getNodeValue();
    }
  }

  /**
   * Keeps each child element as a parameter structure.
   */
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    for (int i = 0; children != null && i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE) {
        DOMStructure structure = getInstance(child, context);
        // Unlike the base, unknown elements are wrapped rather than dropped, so they are kept for
        // marshalling again and for decoding the parameters.
        if (structure == null) {
          structure = wrapNode(child);
        }
        paramStructures_.add(structure);
        putChildStructure(structure);
      }
    }
  }
}
