/*
 * Holds the integer of an XML Signature HMACOutputLength element, which is written as and read
 * from the element's text content. An instance is built either from an int or by unmarshalling a
 * node. The node constructor rejects the node if no length was parsed, so outputLength_ is
 * non-null once either constructor returns.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HMACParameterImpl extends AlgorithmParameterImpl {

    public HMACParameterImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(context);
        // Guarantees that getOutputLength never unboxes null for instances built from a node.
        if (outputLength_ == null) {
            throw new MarshalException("The content of element '" + node + "' is not complete.");
        }
    }

    public HMACParameterImpl(int outputLength) {
        this.outputLength_ = new Integer(outputLength);
    }

    public String getLocalName() {
        return "HMACOutputLength";
    }

    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    public int getOutputLength() {
        return outputLength_.intValue();
    }

    protected Element marshalElement(DOMCryptoContext context, Node parent,
                                     Node nextSibling) throws MarshalException {
        Element element = super.marshalElement(context, parent, nextSibling);

        // The length is written as decimal text, for example 160 becomes the text "160".
        DOMUtils.addTextToElement(element, outputLength_.toString());

        return element;
    }


    protected void unmarshalElement(DOMCryptoContext context, Element element)
            throws MarshalException {
        super.unmarshalElement(context, element);

        // All text below the element is parsed as a decimal Integer. For example "160" gives 160,
        // while "abc" or an empty text raises NumberFormatException, which is rethrown as
        // MarshalException.
        String outputLength = DOMUtils.getAllTextFromChildren(element);

        try {
            outputLength_ = new Integer(outputLength);
        } catch (NumberFormatException nfe) {
            throw new MarshalException("Failed to parse HMACOutputLength value '" + outputLength + "'.", nfe);
        }
    }

    protected Integer outputLength_;
}
