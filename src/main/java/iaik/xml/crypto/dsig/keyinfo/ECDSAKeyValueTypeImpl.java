package iaik.xml.crypto.dsig.keyinfo;

import java.security.PublicKey;

import org.w3c.dom.Node;

/**
 * Base class of the RFC 4050 ECDSAKeyValue element. Subclasses give its name and namespace,
 * marshal the EC public key in <code>publicKey_</code> and set it when unmarshalling.
 */
public abstract class ECDSAKeyValueTypeImpl extends KeyValueType {

  /**
   * Creates a key value for the given node, to be unmarshalled by the subclass.
   *
   * @param node the ECDSAKeyValue element
   */
  protected ECDSAKeyValueTypeImpl(Node node) {
    // Nothing is read here. publicKey_ stays unset until the subclass unmarshals.
    super(node);
  }

  /**
   * Creates a key value to be marshalled; the subclass checks the key type.
   *
   * @param publicKey the public key
   */
  protected ECDSAKeyValueTypeImpl(PublicKey publicKey) {
    // Any PublicKey is accepted at this level.
    super(publicKey);
  }
}
