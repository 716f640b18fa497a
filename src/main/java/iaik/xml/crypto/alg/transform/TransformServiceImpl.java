package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dsig.spec.AlgorithmParameterImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This class serves as a base for all Transform implementations.
 *
 */
public abstract class TransformServiceImpl extends TransformService {

  /**
   * Sets the concrete algorithm parameters.
   * 
   * @param params
   *          a List of AlgorithmParameter objects for this transform. Implementations can throw
   *          ClassCastExceptions if the given parameters are not suitable for this
   *          transform implementation. Parameters are ignored, if they are not needed, like
   *          with the enveloped signature transform.
   * @exception InvalidAlgorithmParameterException
   *              if the supplied parameters do not apply for this specific transform.
   */
  protected abstract void setParameterSpec(List params) throws InvalidAlgorithmParameterException;

  /**
   * Sets the concrete algorithm parameters.
   * 
   * @param params
   *          an AlgorithmParameterSpec object for this transform. Implementations can throw
   *          ClassCastExceptions if the given parameter spec is not suitable for this
   *          transform implementation. Parameter spec's are ignored, if they are not needed,
   *          like with the enveloped signature transform.
   * @exception InvalidAlgorithmParameterException
   *              if the supplied parameter spec do not apply for this specific transform.
   */
  protected abstract void setParameterSpec(AlgorithmParameterSpec params) 
      throws InvalidAlgorithmParameterException;

  /** The node of this transform, which holds the algorithm parameter elements */
  protected Node transformNode_;

  /**
   * Gets the AlgorithmParameters represented as a List of AlgorithmParameter
   * objects
   * 
   * @return the list of algorithm parameters
   */
  public abstract List getAlgorithmParameters();

  /**
   * Initialize this transform with an TransformParametersSpec.
   */
  public void init(TransformParameterSpec params) throws InvalidAlgorithmParameterException {
    // A ClassCastException from the subclass cast is rethrown as the checked exception the
    // TransformService contract declares; a null spec reaching a subclass that rejects null gets
    // its own message there.
    try {
      setParameterSpec(params);
    } catch (ClassCastException e) {
      throw new InvalidAlgorithmParameterException("TransformParameterSpec '" +
          params.getClass().getName() + "' not supported by Transform " +
          this.getAlgorithm() + " (" + this.getClass().getName() + ").");
    }
  }

  /**
   * Initialize this transform with an XMLStructure and Context.
   * 
   * @param parent
   *          the XMLStrucure parent of the xmlstructure's containing the transform
   *          algorithm specific parameter elements.
   * @param context
   *          an XMLCryptoContext
   */
  public void init(XMLStructure parent, XMLCryptoContext context)
      throws InvalidAlgorithmParameterException {
    // get transform Node
    if (parent instanceof DOMStructure) {
      // Both the standard DOMStructure and the library's own DOMStructure are accepted; any other
      // XMLStructure type cannot supply a DOM node.
      this.transformNode_ = ((DOMStructure) parent).getNode();
    } else if (parent instanceof iaik.xml.crypto.dom.DOMStructure) {
      this.transformNode_ = ((iaik.xml.crypto.dom.DOMStructure) parent).getNode();
    } else {
      throw new ClassCastException("The parent type is not compatible with this Transform (" +
          this.getClass().getName() + ").");
    }

    // Parameter parsing below casts the context to a DOM crypto context, so a null context is
    // replaced by a fresh DOMCryptoContext rather than left to fail.
    if (context == null) {
      context = new DOMCryptoContext();
    }

    // distribute known algorithm parameters
    Node paramNodes = this.transformNode_.getFirstChild();
    // Only element children become parameters; text, comment and whitespace nodes between
    // parameter elements are skipped. No element children yields an empty list, which each
    // subclass decides whether to accept.
    List algParams = new ArrayList();
    try {
      while (paramNodes != null) {
        short nodeType = paramNodes.getNodeType();
        if (nodeType == Node.ELEMENT_NODE) {
          algParams.add(iaik.xml.crypto.dom.DOMStructure.getInstance(paramNodes,
              (javax.xml.crypto.dom.DOMCryptoContext) context));
        }
        paramNodes = paramNodes.getNextSibling();
      }
    } catch (MarshalException e) {
      // The MarshalException message alone is kept; its cause is not attached.
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }

    try {
      // The list of wrapped parameter elements is handed over whole, and a wrong element type
      // surfaces as ClassCastException, translated here.
      setParameterSpec(algParams);
    } catch (ClassCastException e) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameter '" +
          algParams.getClass().getName() + "' not supported by Transform " +
          this.getAlgorithm() + " (" + this.getClass().getName() + ").");
    }
  }

  /**
   * Marshals any xmlstructures to the parent.
   */
  public void marshalParams(XMLStructure parent, XMLCryptoContext context)
      throws MarshalException {
    // get transform Node
    if (parent instanceof DOMStructure) {
      // The transform node is replaced by the marshalling parent so the parameters are written
      // under the element being built, not under one seen at init time.
      this.transformNode_ = ((DOMStructure) parent).getNode();
    } else if (parent instanceof iaik.xml.crypto.dom.DOMStructure) {
      this.transformNode_ = ((iaik.xml.crypto.dom.DOMStructure) parent).getNode();
    } else {
      throw new ClassCastException("The parent type is not compatible with this " +
          this.getClass().getName() + ".");
    }

    if (context == null) {
      context = new DOMCryptoContext();
    }

    // marshal algorithm parameters
    List algParams = this.getAlgorithmParameters();
    // Every parameter must be an AlgorithmParameterImpl and the parent must be the library's
    // DOMStructure, or the casts below throw ClassCastException.
    Iterator algIt = algParams.iterator();
    while (algIt.hasNext()) {
      AlgorithmParameterImpl algPara = (AlgorithmParameterImpl) algIt.next();
      algPara.setParentStructure((iaik.xml.crypto.dom.DOMStructure) parent);
      algPara.marshal((javax.xml.crypto.dom.DOMCryptoContext) context, this.transformNode_, null);
    }
  }

  /**
   * Octet-stream results are copied to the given stream and null is returned; node-set results are
   * returned unchanged and nothing is written.
   */
  public Data transform(Data data, XMLCryptoContext context, OutputStream os)
      throws TransformException {

    Data result = transform(data, context);

    if (result instanceof OctetStreamData) {
      InputStream in = ((OctetStreamData) result).getOctetStream();
      try {
        // The stream is drained in 1024-byte chunks until read returns -1; the input stream is not
        // closed here.
        byte[] buf = new byte[1024];
        int numRead;
        while ((numRead = in.read(buf)) != -1) {
          os.write(buf, 0, numRead);
        }
      } catch (IOException ex) {
        throw new TransformException(ex);
      }
      return null;
    }

    return result;
  }

  /**
   * No optional features are claimed by any transform built on this class.
   */
  public boolean isFeatureSupported(String feature) {
    return false;
  }

  /**
   * Parses the OctetStreamData.
   * 
   * @param data
   *          the {@link OctetStreamData} to be parsed
   * @return a {@link Traverser} over all nodes in the parsed octetData
   * @exception TransformException
   *              if parsing the data fails.
   */
  protected Iterator parse(OctetStreamData data) throws TransformException {
    return parse(data, null);
  }

  /**
   * Parses the OctetStreamData.
   * 
   * @param data
   *          the {@link OctetStreamData} to be parsed
   * @param context
   *          the XMLCryptoContext
   * @return a {@link Traverser} over all nodes in the parsed octetData
   * @exception TransformException
   *              if parsing the data fails.
   */
  protected Iterator parse(OctetStreamData data, XMLCryptoContext context)
      throws TransformException {
    // The octet stream is parsed with the data's URI as base; any parser or I/O failure becomes a
    // TransformException.
    Document doc;
    try {
      doc = DOMUtils.parse(data.getOctetStream(), data.getURI(), (String) null, context);
    } catch (ParserConfigurationException e) {
      throw new TransformException(e);
    } catch (IOException ioe) {
      throw new TransformException(ioe);
    } catch (SAXException se) {
      throw new TransformException(se);
    }
    // Distribute all inherited namespace attributes to their child elements
    DOMUtils.distributeNSDeclarations(doc.getDocumentElement());
    // Namespace declarations are pushed down before traversal so each element carries its in-scope
    // namespaces even when viewed apart from its ancestors.
    return new Traverser(doc, true, true);
  }
}
