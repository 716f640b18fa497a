/*
 * Holds the key name carried in an xenc CarriedKeyName element. The name comes either from an
 * existing DOM node or from a string, and marshalling writes it back as the element's text. Both
 * constructors end with a non-null name: the DOM constructor rejects a node whose unmarshalling
 * leaves it null, and the string constructor rejects null.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CarriedKeyNameImpl extends XencDOMStructure {
    protected String carriedKeyName_;
    
    public CarriedKeyNameImpl(DOMCryptoContext context, Node element) 
        throws MarshalException {
        super(element);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        // Unmarshalling should fill carriedKeyName_; if it is still null, the element had no
        // usable text and construction fails with a MarshalException.
        unmarshal(context);
        if (carriedKeyName_ == null) {
            throw new MarshalException("The content of element '" + element + "' is not complete.");
        }
    }
    
    public CarriedKeyNameImpl(String name) {
        if (name == null) {
            throw new NullPointerException("Argument 'carriedKeyName' must not be null.");
        }
        carriedKeyName_ = name;
    }
    
    public String getName() {
        return carriedKeyName_;
    }
    
    public String getLocalName() {
        return "CarriedKeyName";
    }
    
    protected Element marshalElement(DOMCryptoContext context, 
        Node parent, Node nextSibling) throws MarshalException {
        Element element = super.marshalElement(context, parent, nextSibling);
        DOMUtils.addTextToElement(element, carriedKeyName_);
        return element;
    }
    
    protected void unmarshalElement(DOMCryptoContext context, Element element)
        throws MarshalException {
        super.unmarshalElement(context, element);
        // Replaces any earlier name with the text DOMUtils collects from the element's children.
        carriedKeyName_ = DOMUtils.getAllTextFromChildren(element);
    }
}
