package iaik.xml.crypto.dsig;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * Implementation of the {@link DigestMethod} interface of JSR 105.
 */
public class DigestMethodImpl extends AlgorithmMethodImpl implements DigestMethod {

  /**
   * Creates a digest method.
   *
   * @param algorithm the digest algorithm URI
   * @param params the parameters, may be <code>null</code>
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   * @throws InvalidAlgorithmParameterException if the parameters are not valid
   */
  public DigestMethodImpl(String algorithm, DigestMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // Which URIs and parameter types are accepted is decided in AlgorithmMethodImpl.
    super(algorithm, params);
  }

  /**
   * Unmarshals a DigestMethod element.
   *
   * @param context the unmarshal context
   * @param node the DigestMethod element
   * @throws MarshalException if the element has no algorithm
   */
  public DigestMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    // The context is checked before unmarshal so that a missing context fails here and not partway
    // through. An element that leaves algorithm_ unset is rejected rather than yielding a method
    // with no algorithm.
    unmarshal(context);
    if (algorithm_ == null) {
      throw new MarshalException("The content of element '" + node.getLocalName() + "' is not complete.");
    }
  }

  public String getLocalName() {
    return "DigestMethod";
  }
}
