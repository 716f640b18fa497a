package iaik.xml.crypto.enc.keyinfo;

import iaik.xml.crypto.dom.XencDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Represents the xenc KA-Nonce element. Its value is a non-null byte array.
 */
public class KANonceImpl extends XencDOMStructure {

  protected byte[] value_;
  
  /**
   * Unmarshalling must produce a value. An empty or unparsable element is rejected.
   */
  public KANonceImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    // check context
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // unmarshal data
    unmarshal(context);

    // check data completeness
    if (value_ == null) {
      throw new MarshalException(new StringBuffer("The content of element '")
        .append(node)
        .append("' is not complete.")
        .toString());
    }

  }

  /**
   * Creates a KA-Nonce structure with the given value.
   * @param value the nonce value
   */
  public KANonceImpl(byte[] value) {

    if(value == null)
		throw new NullPointerException("The argument 'value' must not be null.");
	
    // The array is stored as given, not copied, so later changes by the caller show through.
    value_ = value;
  }

  public String getLocalName() {
    return "KA-Nonce";
  }

  /**
   * Returns a copy of the value of this KA nonce.
   *
   * @return a copy of the value of this KA nonce.
   */
  public byte[] getValue() {
    // Returns a clone, so callers cannot change the stored nonce.
    return (byte[]) value_.clone();
  }
 
  protected Element marshalElement(DOMCryptoContext context, Node parent,
      Node nextSibling) throws MarshalException {
    // create element
    Element elem = super.marshalElement(context, parent, nextSibling);
    addBytesToElement(elem, value_, context);
    return elem;
  }

  protected void unmarshalElement(DOMCryptoContext context, Element elem)
      throws MarshalException {
	
	super.unmarshalElement(context, elem);
	
	try {
	  value_ = getBytesFromElement(elem);
	  }
	  catch (NumberFormatException nfe) {
		// A NumberFormatException raised while decoding the content is reported as a
		// MarshalException.
		throw new MarshalException("Failed to parse KA-Nonce value.", nfe);
	  }
  }

}
