package iaik.xml.crypto.dsig;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;

/**
 * Allows to extend/modify the signing/verifying algorithm provided by this implementation.
 *
 */
public interface XMLSignatureProcessingHook {
  
  /**
   * This method is called by the {@link iaik.xml.crypto.dsig.XMLSignatureImpl#sign(javax.xml.crypto.dsig.XMLSignContext)} and
   * {@link iaik.xml.crypto.dsig.XMLSignatureImpl#validate(javax.xml.crypto.dsig.XMLValidateContext)} implementation before
   * or after doing its own work, depending on the hook it is registered as.
   * 
   * @param signature the signature instance
   * @param context the crypto context
   * @throws XMLSignatureException if the process fails
   */
  void process(XMLSignature signature, XMLCryptoContext context) throws XMLSignatureException;
}
