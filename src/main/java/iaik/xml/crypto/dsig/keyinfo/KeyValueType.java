package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.PublicKey;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Base class of the key value types (the child of ds:KeyValue: RSAKeyValue, DSAKeyValue,
 * DHKeyValue, ECDSAKeyValue). Subclasses marshal the key in <code>publicKey_</code> and set it
 * when unmarshalling.
 */
public abstract class KeyValueType extends XmldsigDOMStructure implements KeyValue {

  /**
   * The public key.
   */
  protected PublicKey publicKey_;

  /**
   * Creates a key value for the given node, to be unmarshalled by the subclass.
   *
   * @param node the element
   */
  protected KeyValueType(Node node) {
    super(node);
  }

  /**
   * Creates a key value to be marshalled.
   *
   * @param publicKey the public key
   */
  protected KeyValueType(PublicKey publicKey) {
    // Required here; the node constructor leaves publicKey_ null until the subclass unmarshals.
    if (publicKey == null) {
      throw new NullPointerException("Argument 'publicKey' must not be null.");
    }
    publicKey_ = publicKey;
  }

  public PublicKey getPublicKey() {
    return publicKey_;
  }

  /**
   * Appends a child element in the namespace of this structure holding <code>value</code> as
   * base64 CryptoBinary.
   *
   * @param parent the element of this structure
   * @param localName the local name of the child
   * @param value the value
   * @param context the marshal context
   * @throws MarshalException if marshalling fails
   */
  protected void addCryptoBinary(Element parent, String localName, BigInteger value,
      DOMCryptoContext context) throws MarshalException {
    Element element = DOMUtils.getOwnerDocument(parent).createElementNS(getNamespace(),
        getQualifiedName(parent.getPrefix(), localName));
    // The sign byte is dropped: 128 is written as the single byte 0x80, not 0x00 0x80. A negative
    // value loses its sign.
    addBytesToElement(element, DOMUtils.bigInteger2byteArray(value), context);
    parent.appendChild(element);
  }

  /**
   * Reads a base64 CryptoBinary element as a positive number.
   *
   * @param element the element
   * @return the number
   * @throws MarshalException if the content is not base64
   */
  protected BigInteger getCryptoBinary(Element element) throws MarshalException {
    byte[] bytes = getBytesFromElement(element);
    // Without bytes there is no number to build, so this is reported as an empty element.
    if (bytes == null) {
      throw new MarshalException("Element '" + element.getLocalName() + "' is empty.");
    }
    // Signum 1 reads the bytes as unsigned, so 0x80 gives 128 rather than -128, matching
    // addCryptoBinary.
    return new BigInteger(1, bytes);
  }
}
