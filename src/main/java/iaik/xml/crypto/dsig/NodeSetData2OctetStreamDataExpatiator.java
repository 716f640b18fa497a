package iaik.xml.crypto.dsig;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

/**
 * Implemented by node-set data that can serialize itself to octet-stream data, e.g. for a transform
 * that needs octets (XSLT).
 */
public interface NodeSetData2OctetStreamDataExpatiator {

  /**
   * Serializes this node-set to octet-stream data.
   *
   * @param ctx
   *          the crypto context
   * @param withComments
   *          whether comments are kept
   * @return the octet-stream data
   * @throws TransformException
   *           if the node-set cannot be serialized
   */
  Data expatiateNodeSetData2OctetstreamData(XMLCryptoContext ctx, boolean withComments) throws TransformException;
}
