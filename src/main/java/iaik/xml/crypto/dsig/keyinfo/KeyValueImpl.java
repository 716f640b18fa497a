package iaik.xml.crypto.dsig.keyinfo;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;

import java.security.KeyException;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyValue;

import org.w3c.dom.Node;

/**
 * The ds:KeyValue element. It wraps the key value type that fits the key: RSAKeyValue,
 * DSAKeyValue, xenc:DHKeyValue or ECDSAKeyValue.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class KeyValueImpl extends XmldsigDOMStructure implements KeyValue {

  /**
   * The key value type, <code>null</code> if the element holds none this library knows.
   */
  protected KeyValueType keyValue_;

  /**
   * Unmarshals a KeyValue element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if the element is not valid
   */
  public KeyValueImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    unmarshal(context);
  }

  /**
   * Creates a KeyValue for the given key, like
   * <code>KeyInfoFactory.newKeyValue(PublicKey)</code>.
   *
   * @param publicKey an RSA, DSA, DH or EC public key
   * @throws KeyException if the key type is not supported
   */
  public KeyValueImpl(PublicKey publicKey) throws KeyException {
    if (publicKey instanceof RSAPublicKey) {
      keyValue_ = new RSAKeyValueImpl((RSAPublicKey) publicKey);
    } else if (publicKey instanceof DSAPublicKey) {
      keyValue_ = new DSAKeyValueImpl((DSAPublicKey) publicKey);
    } else if (publicKey instanceof DHPublicKey) {
      // Loading the class by name leaves this class with no compile-time link to it; if it is
      // absent, the key fails with a KeyException from newKeyValue.
      keyValue_ = newKeyValue("iaik.xml.crypto.enc.keyinfo.DHKeyValueImpl", DHPublicKey.class, publicKey);
    } else if (publicKey instanceof ECPublicKey) {
      // The EC class is looked up through a constructor taking PublicKey, not ECPublicKey;
      // getConstructor needs the declared parameter type exactly.
      keyValue_ = newKeyValue("iaik.xml.crypto.dsig.keyinfo.EccelerateDSAKeyValueImpl", PublicKey.class, publicKey);
    } else {
      // A null key also ends here, since instanceof is false for null; the message then names the
      // type as null.
      throw new KeyException("Unsupported key type: "
          + (publicKey == null ? null : publicKey.getClass().getName()));
    }
  }

  /**
   * Creates the key value class <code>className</code>, loaded by name.
   */
  private static KeyValueType newKeyValue(String className, Class keyClass, PublicKey publicKey)
      throws KeyException {
    try {
      return (KeyValueType) Class.forName(className).getConstructor(new Class[] { keyClass })
          .newInstance(new Object[] { publicKey });
    } catch (java.lang.reflect.InvocationTargetException e) {
      // A constructor that rejects the key is reported with its own cause, not with the reflective
      // wrapper.
      throw new KeyException("Unsupported key: " + e.getCause(), e.getCause());
    } catch (ReflectiveOperationException e) {
      // InvocationTargetException is itself a ReflectiveOperationException, so it must stay caught
      // before this clause.
      throw new KeyException("No key value class for " + publicKey.getAlgorithm() + " keys.", e);
    }
  }

  public String getLocalName() {
    return "KeyValue";
  }

  /**
   * Returns the public key of the contained key value type.
   *
   * @return the public key
   * @throws KeyException if the KeyValue holds no key type this library knows
   */
  public PublicKey getPublicKey() throws KeyException {
    // keyValue_ is null when no child was a known key value type; a known type whose key was never
    // set fails here as well.
    if (keyValue_ == null || keyValue_.getPublicKey() == null) {
      throw new KeyException("Unsupported KeyValue content.");
    }
    return keyValue_.getPublicKey();
  }

  protected List getChildStructures() {
    List children = super.getChildStructures();
    if (keyValue_ != null) {
      // The key value type is listed after the children the base class returns.
      children.add(keyValue_);
    }
    return children;
  }

  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    // Every child still reaches the base class; a later key value type child replaces an earlier
    // one.
    if (child instanceof KeyValueType) {
      keyValue_ = (KeyValueType) child;
    }
  }
}
