package iaik.xml.crypto.enc.spec;

import iaik.xml.crypto.dom.XencDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the xenc OAEPparams element: the base64 encoded OAEP encoding parameters.
 */
public class OAEPParamsImpl extends XencDOMStructure {

  protected byte[] params_;

  /**
   * Unmarshals an OAEPparams element.
   *
   * @param context the unmarshal context
   * @param node the OAEPparams element
   * @throws MarshalException if the element has no value
   */
  public OAEPParamsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // Checked before unmarshalling, which needs the context.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    // params_ stays null when the element yields no bytes.
    if (params_ == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates an OAEPparams structure.
   *
   * @param params the OAEP parameters
   */
  public OAEPParamsImpl(byte[] params) {
    if (params == null) {
      throw new NullPointerException("The argument 'params' must not be null.");
    }
    // Copied so that later changes to the caller's array do not change this structure.
    params_ = (byte[]) params.clone();
  }

  public String getLocalName() {
    return "OAEPparams";
  }

  /**
   * Returns a copy of the OAEP parameters.
   *
   * @return the OAEP parameters
   */
  public byte[] getParams() {
    // Returned as a copy so that callers cannot change the stored parameters.
    return (byte[]) params_.clone();
  }

  protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    Element element = super.marshalElement(context, parent, nextSibling);
    addBytesToElement(element, params_, context);
    return element;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    super.unmarshalElement(context, element);
    // Null when the element holds no bytes; the node constructor rejects that.
    params_ = getBytesFromElement(element);
  }
}
