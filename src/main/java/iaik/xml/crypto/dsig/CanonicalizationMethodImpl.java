package iaik.xml.crypto.dsig;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * Implementation of the {@link CanonicalizationMethod} interface of JSR 105: a
 * {@link TransformImpl} in a <code>CanonicalizationMethod</code> element.
 */
public class CanonicalizationMethodImpl extends TransformImpl implements CanonicalizationMethod {

  /**
   * Creates a canonicalization method.
   *
   * @param algorithm the algorithm URI
   * @param params the parameters, may be <code>null</code>
   * @throws NoSuchAlgorithmException if no provider serves the algorithm
   * @throws InvalidAlgorithmParameterException if the parameters are not valid for it
   */
  public CanonicalizationMethodImpl(String algorithm, C14NMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    // Everything but the element name comes from TransformImpl.
    super(algorithm, params);
  }

  /**
   * Unmarshals a CanonicalizationMethod element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if the algorithm is missing, unknown, or its parameters are not valid
   */
  public CanonicalizationMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // DOMStructure.getInstance calls this public (DOMCryptoContext, Node) constructor by
    // reflection, so its signature must stay.
    super(context, node);
  }

  public String getLocalName() {
    // This must match the local name under which the factory registers this class.
    return "CanonicalizationMethod";
  }
}
