package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.spec.XPathParameterImpl;
import iaik.xml.filter.impl.dsig.XPathException;
import iaik.xml.filter.impl.dsig.XPathSieve;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.w3c.dom.Node;

/**
 * The XPath Transform implementation.
 *
 * @see iaik.xml.filter.impl.dsig.XPathSieve
 */
public class XPathTransformService extends TransformServiceImpl {

  /** The parameter spec for this XPathTransformService */
  XPathFilterParameterSpec paramSpec;

  /** The parameter for this XPathTransformService */
  XPathParameterImpl paramImpl;

  /**
   * Sets the concrete algorithm parameters.
   * 
   * @param params
   *          an Xpath parameter for this transform. Implementations can throw
   *          ClassCastExceptions if the given parameters are not suitable for this
   *          transform implementation.
   * @exception InvalidAlgorithmParameterException
   *              if the supplied parameters are null.
   */
  protected void setParameterSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (params == null)
      throw new InvalidAlgorithmParameterException("Transform " + this.getAlgorithm() + " requires parameters.");
    paramSpec = (XPathFilterParameterSpec) params;
  }

  /**
   * Sets the concrete algorithm parameters.
   * 
   * @param params
   *          the algorithm parameters for this parameter spec
   * @throws InvalidAlgorithmParameterException
   */
  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    // Exactly one XPath parameter is allowed; an empty list and any other shape are rejected with
    // different messages.
    if (params.size() == 1 && params.get(0) instanceof XPathParameterImpl) {
      paramImpl = (XPathParameterImpl) params.get(0);
      paramSpec = new XPathFilterParameterSpec(paramImpl.getXpath());
    } else {
      if (params.size() == 0) {
        throw new InvalidAlgorithmParameterException("Transform " + this.getAlgorithm() + " requires parameters.");
      }

      throw new InvalidAlgorithmParameterException("AlgorithmParameters not supported by "
          + "CanonicalizationMethod " + this.getAlgorithm() + ".");
    }

  }

  /**
   * Gets the algorithm parameters.
   * 
   * @return the algorithm parameters
   */
  public List getAlgorithmParameters() {
    // A spec-only setup creates the parameter object lazily and caches it, so later calls share
    // one parameter instance.
    if (paramImpl == null) {
      paramImpl = new XPathParameterImpl(paramSpec.getXPath(), paramSpec.getNamespaceMap());
    }

    List alg = new ArrayList(1);
    alg.add(paramImpl);
    return alg;
  }

  /**
   * Gets the algorithm parameter spec.
   * 
   * @return the algorithm parameter spec
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return paramSpec;
  }

  /**
   * Transforms the given data.
   * 
   * @param data
   *          the input data
   * @param context
   *          the context to resolve e.g. XPaths.
   * @return the output data, a {@link NodeSetData} with all transformed nodes.
   * @exception TransformException
   *              if the data cannot be transformed by this service.
   */
  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    Iterator input;
    if (data instanceof OctetStreamData) {
      input = parse((OctetStreamData) data, context);
    } else if (data instanceof NodeSetData) {
      input = ((NodeSetData) data).iterator();
    } else
      throw new ClassCastException("The data type is not compatible with this " + this.getClass().getName() + ".");

    Node transformNode = null;
    // paramImpl is null when the service was initialized from a spec and getAlgorithmParameters
    // was never called, so no context node is passed then.
    if (paramImpl != null) {
      transformNode = paramImpl.getNode();
    }

    XPathSieve sieve;
    try {
      sieve = new XPathSieve(input, paramSpec.getXPath(), transformNode, paramSpec.getNamespaceMap(), (DOMCryptoContext) context);
    } catch (XPathException e) {
      throw new TransformException(e);
    }
    return new DOMNodeSetData(sieve); // would need to be adapted for something else than DOM
  }

}
