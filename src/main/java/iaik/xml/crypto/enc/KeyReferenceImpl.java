package iaik.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.KeyReference;

import org.w3c.dom.Node;

/**
 * This class is the implementation for <code>KeyReference</code> element from
 * XML Encryption definition.
 */
public class KeyReferenceImpl extends ReferenceTypeImpl implements KeyReference {

    /**
     * @param context
     * @param node
     * @throws MarshalException
     */
    public KeyReferenceImpl(DOMCryptoContext context, Node node) throws MarshalException {
      super(node);
      
      if (context == null)
        throw new NullPointerException("Argument 'context' must not be null");

      // unmarshal() fills uri_, so the check below must come after it.
      unmarshal(context);
      
      // The URI attribute is required. Without it the element is rejected even if it has other
      // content.
      if (uri_ == null)
        throw new MarshalException("The content of element '" + node + "' is not complete.");
    }

    /**
     * @param uri
     * @param id
     * @param content
     */
    public KeyReferenceImpl(String uri, String id, List content) {
      super(uri, id, content);
    }

    /**
     * @see javax.xml.crypto.enc.EncryptedReference#getLocalName()
     */
    public String getLocalName() {
      return "KeyReference";
    }

    /**
     * @see iaik.xml.crypto.XMLStructureExt#getNamespace()
     */
    public String getNamespace() {
      // Overrides the inherited namespace, so KeyReference is named in the XML Encryption
      // namespace.
      return "http://www.w3.org/2001/04/xmlenc#";
    }
}
