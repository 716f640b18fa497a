package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * This is a concrete implementation for the XMLStructure to process <code>KeySize</code> element
 * from XML Encryption definition.
 */
public class KeySizeImpl extends XencDOMStructure {

    /**
     * @param context
     * @param node
     * @throws MarshalException
     */
    public KeySizeImpl(DOMCryptoContext context, Node node) throws MarshalException {
      super(node);
      
      if (context == null)
        throw new NullPointerException("Argument 'context' must not be null.");
      
      // No check follows: a missing or unparsable value makes unmarshalElement throw.
      unmarshal(context);
    }

    /**
     * @param keySize
     */
    public KeySizeImpl(int keySize) {
      // No range check: zero or a negative value is stored and written out as is, e.g. -1 becomes
      // "-1".
      this.keySize_ = keySize;
    }

    /**
     * @see iaik.xml.crypto.XMLStructureExt#getLocalName()
     */
    public String getLocalName() {
      return "KeySize";
    }

    /**
     * @return the key size value
     */
    public int getKeySize() {
      return keySize_;
    }

    /**
     * @param context
     * @param parent
     * @param nextSibling
     * @return the marshalled <code>KeySize</code> element
     * @throws MarshalException
     */
    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
      
      Element keySizeElem = super.marshalElement(context, parent, nextSibling);

      // Written as decimal text, e.g. 256 becomes "256".
      DOMUtils.addTextToElement(keySizeElem, ""+keySize_);
        
        return keySizeElem;
    }

    /**
     * @param context
     * @param keySizeElem
     * @throws MarshalException
     */
    protected void unmarshalElement(DOMCryptoContext context, Element keySizeElem) throws MarshalException {
      
      super.unmarshalElement(context, keySizeElem);
      
      // This is the text of all children joined together, so an element split into several text
      // nodes still yields one number.
      String sKeySize = DOMUtils.getAllTextFromChildren(keySizeElem);
      
      try {
        // The text is not trimmed, so " 128 ", an empty element, or a value outside int range all
        // fail here and become a MarshalException.
        keySize_ = Integer.parseInt(sKeySize);
      } catch (NumberFormatException ne) {
        throw new MarshalException("Failed to parse KeySize value '" +
            sKeySize + "'.", ne);
      }
    }
    
    protected int keySize_;

}
