package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.spec.XPath2ParameterImpl;
import iaik.xml.filter.impl.dsig.XPathException;
import iaik.xml.filter.impl.dsig.XPathFilter2Sieve;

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
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

/**
 * The XPath Filter2 Transform implementation.
 *
 * @see iaik.xml.filter.impl.dsig.XPathFilter2Sieve
 */
public class XPath2FilterTransformService extends TransformServiceImpl {

  /** The parameter spec for this XPath2FilterTransformService */
  private XPathFilter2ParameterSpec paramSpec;

  /** The parameter list for this XPath2FilterTransformService */
  private List paramList;

  /**
   * Sets the concrete algorithm parameters.
   * 
   * @param params
   *          an Xpath parameter for this transform. Implementations can throw
   *          ClassCastExceptions if the given parameters are not suitable for this
   *          transform implementation.
   */
  protected void setParameterSpec(AlgorithmParameterSpec params) {
    // A null spec is accepted here and stored, unlike the XPath and XSLT services which reject it.
    paramSpec = (XPathFilter2ParameterSpec) params;
  }

  /**
   * Sets the concrete algorithm parameters.
   * 
   * @param params
   *          the algorithm parameters for this parameter spec
   * @throws InvalidAlgorithmParameterException
   */
  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    // Each parameter element is converted to an XPathType in order; the order is kept because the
    // filters are applied in sequence.
    List xpathList = new ArrayList();
    Iterator it = params.iterator();
    while (it.hasNext()) {
      XPath2ParameterImpl xpathTransform;
      try {
        xpathTransform = (XPath2ParameterImpl) it.next();
      } catch (ClassCastException cce) {
        throw new InvalidAlgorithmParameterException(
            "Invalid AlgorithmParameter supplied for " + this.getClass().getName() + ".");
      }
      String xpath = xpathTransform.getXpath();
      String f = xpathTransform.getFilter();
      XPathType.Filter filter;
      // Filter names must match exactly and in lower case; anything else, including null, rejects
      // the whole list.
      if ("intersect".equals(f))
        filter = XPathType.Filter.INTERSECT;
      else if ("subtract".equals(f))
        filter = XPathType.Filter.SUBTRACT;
      else if ("union".equals(f))
        filter = XPathType.Filter.UNION;
      else
        throw new InvalidAlgorithmParameterException(
            "Invalid AlgorithmParameter supplied for " + this.getAlgorithm() + ". Filter must be one of " + "'intersect', 'subtract', 'union'");
      xpathList.add(new XPathType(xpath, filter));
    }
    paramSpec = new XPathFilter2ParameterSpec(xpathList);
    // The original parameter objects are kept so their DOM nodes stay available for namespace
    // resolution during transform.
    paramList = params;
  }

  /**
   * Gets the algorithm parameters.
   * 
   * @return the algorithm parameters
   */
  public List getAlgorithmParameters() {
    // When built from a spec, parameter objects are created once and cached; later calls return
    // the same list instance.
    if (paramList == null) {
      List xpaths = paramSpec.getXPathList();
      Iterator xpathIt = xpaths.iterator();
      paramList = new ArrayList(xpaths.size());
      while (xpathIt.hasNext()) {
        XPathType xpath = (XPathType) xpathIt.next();
        paramList.add(new XPath2ParameterImpl(xpath));
      }
    }

    return paramList;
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
    // One node per XPath is collected in the same order as the XPath list, so the sieve can pair
    // each expression with its node.
    List transformNodes = new ArrayList();
    List paramList = this.getAlgorithmParameters();
    Iterator it = paramList.iterator();
    while (it.hasNext()) {
      XPath2ParameterImpl xpPara = (XPath2ParameterImpl) it.next();
      transformNodes.add(xpPara.getNode());
    }
    XPathFilter2Sieve sieve;
    try {
      // The context is cast to a DOM crypto context; a non-DOM context fails with
      // ClassCastException.
      sieve = new XPathFilter2Sieve(input, paramSpec.getXPathList(), transformNodes, (DOMCryptoContext) context);
    } catch (XPathException e) {
      throw new TransformException(e);
    }
    return new DOMNodeSetData(sieve); // would need to be adapted for something else than DOM
  }
}
