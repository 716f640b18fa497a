package iaik.xml.crypto.dsig.keyinfo;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ds:DSAKeyValue element: P, Q, G and Y of a DSA public key, as base64 CryptoBinary.
 */
public class DSAKeyValueImpl extends KeyValueType {

  /**
   * Unmarshals a DSAKeyValue element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if the element is not valid
   */
  public DSAKeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    // The context is not null-checked here.
    unmarshal(context);
  }

  /**
   * Creates a DSAKeyValue for the given key.
   *
   * @param publicKey the DSA public key
   */
  public DSAKeyValueImpl(DSAPublicKey publicKey) {
    super(publicKey);
  }

  public String getLocalName() {
    return "DSAKeyValue";
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling)
      throws MarshalException {
    Element element = (Element) super.marshal(context, parent, nextSibling);
    DSAPublicKey key = (DSAPublicKey) publicKey_;
    DSAParams params = key.getParams();
    // A key without DSA parameters is written with Y only.
    if (params != null) {
      addCryptoBinary(element, "P", params.getP(), context);
      addCryptoBinary(element, "Q", params.getQ(), context);
      addCryptoBinary(element, "G", params.getG(), context);
    }
    addCryptoBinary(element, "Y", key.getY(), context);
    return element;
  }

  /**
   * Reads P, Q, G and Y (J, Seed and PgenCounter are not needed for the key) and builds the key
   * with the "DSA" KeyFactory.
   */
  protected void unmarshalStructures(NodeList children, DOMCryptoContext context)
      throws MarshalException {
    // Each slot is indexed by the letter's position in names: P=0, Q=1, G=2, Y=3. For example, "G"
    // goes to values[2].
    BigInteger[] values = new BigInteger[4];
    String names = "PQGY";
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      String name = child.getLocalName();
      // The node type is tested first, because a text node's local name can be null and
      // name.length() would then throw.
      if (child.getNodeType() == Node.ELEMENT_NODE && getNamespace().equals(child.getNamespaceURI())
          && name.length() == 1 && names.indexOf(name) >= 0) {
        // If an element repeats, the later value replaces the earlier one.
        values[names.indexOf(name)] = getCryptoBinary((Element) child);
      }
    }
    for (int i = 0; i < values.length; i++) {
      // All four values are required. A key value carrying only Y is rejected.
      if (values[i] == null) {
        throw new MarshalException("DSAKeyValue without " + names.charAt(i) + " is not supported.");
      }
    }
    try {
      // DSAPublicKeySpec takes (y, p, q, g), so Y (values[3]) comes first.
      publicKey_ = KeyFactory.getInstance("DSA").generatePublic(
          new DSAPublicKeySpec(values[3], values[0], values[1], values[2]));
    } catch (GeneralSecurityException e) {
      throw new MarshalException("Failed to create DSA public key.", e);
    }
  }
}
