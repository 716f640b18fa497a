package iaik.xml.crypto.enc;

import iaik.xml.crypto.dsig.TransformsType;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class is the implementation for <code>Transforms</code> element from
 * XML Encryption definition.
 */
public class TransformsImpl extends TransformsType {

    /**
     * @param context
     * @param node
     * @throws MarshalException
     */
    public TransformsImpl(DOMCryptoContext context, Node node) throws MarshalException {
      super(node);
      
      if (context == null)
        throw new NullPointerException("Argument 'context' must not be null");
      
      // Created before unmarshal(), which adds the parsed Transform children to it.
      transforms_ = new ArrayList();

      unmarshal(context);
      
      if (transforms_.isEmpty())
        throw new MarshalException("The content of element '" + node + "' is not complete.");
    }

    /**
     * @param transforms
     */
    public TransformsImpl(List transforms) {
      // List handling is left entirely to TransformsType.
      super(transforms);
    }

    /**
     * @see iaik.xml.crypto.XMLStructureExt#getNamespace()
     */
    public String getNamespace() {
      // Overrides the inherited namespace, so Transforms is named in the XML Encryption namespace.
      return "http://www.w3.org/2001/04/xmlenc#";
    }
}
