package iaik.xml.crypto.dsig.keyinfo;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ds:RSAKeyValue element: Modulus and Exponent of an RSA public key, as base64 CryptoBinary.
 */
public class RSAKeyValueImpl extends KeyValueType {

  /**
   * Unmarshals an RSAKeyValue element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if the element is not valid
   */
  public RSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  /**
   * Creates an RSAKeyValue for the given key.
   *
   * @param publicKey the RSA public key
   */
  public RSAKeyValueImpl(RSAPublicKey publicKey) {
    super(publicKey);
  }

  public String getLocalName() {
    return "RSAKeyValue";
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    // Modulus is written before Exponent; unmarshalling accepts either order.
    Element element = (Element) super.marshal(context, parent, nextSibling);
    RSAPublicKey key = (RSAPublicKey) publicKey_;
    addCryptoBinary(element, "Modulus", key.getModulus(), context);
    addCryptoBinary(element, "Exponent", key.getPublicExponent(), context);
    return element;
  }

  /**
   * Reads Modulus and Exponent and builds the key with the "RSA" KeyFactory.
   */
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context)
      throws MarshalException {
    BigInteger modulus = null, exponent = null;
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Only element children in this structure's namespace count; text, comments and foreign
      // elements are skipped. A repeated Modulus or Exponent replaces the earlier one.
      if (child.getNodeType() == Node.ELEMENT_NODE && getNamespace().equals(child.getNamespaceURI())) {
        if ("Modulus".equals(child.getLocalName())) {
          modulus = getCryptoBinary((Element) child);
        } else if ("Exponent".equals(child.getLocalName())) {
          exponent = getCryptoBinary((Element) child);
        }
      }
    }
    // Both values are required; one alone cannot make a key.
    if (modulus == null || exponent == null) {
      throw new MarshalException("RSAKeyValue needs Modulus and Exponent.");
    }
    try {
      // The "RSA" KeyFactory may still reject the values, for example a zero modulus; that is
      // reported as a MarshalException.
      publicKey_ = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    } catch (GeneralSecurityException e) {
      throw new MarshalException("Failed to create RSA public key.", e);
    }
  }
}
