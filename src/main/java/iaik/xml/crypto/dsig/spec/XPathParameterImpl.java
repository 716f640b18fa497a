/*
 * Represents the XPath element of the XML Signature XPath filtering transform. It holds an
 * expression string and a map from prefix to namespace URI. The expression is written as the
 * element text and the map as xmlns:prefix declaration attributes. Unmarshalling reads both back,
 * and the node constructor then requires an expression.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XPathParameterImpl extends AlgorithmParameterImpl {

    public XPathParameterImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        // The map must exist before unmarshal, because unmarshalAttributes adds the declarations
        // to it.
        namespaceMap_ = new HashMap();
        unmarshal(context);
        // The base unmarshalling is expected to call unmarshalElement and set the expression. If
        // it stays null, the node is rejected as incomplete.
        if (xpath_ == null) {
            throw new MarshalException("The content of element '" + node + "' is not complete.");
        }
    }

    public XPathParameterImpl(String xpath, Map namespaces) {
        if (xpath == null) {
            throw new NullPointerException("Argument 'xpath' must not be null.");
        }
        xpath_ = xpath;
        // A null map is replaced by an empty one, so marshalAttributes can call isEmpty without a
        // null check.
        if (namespaces != null) {
            namespaceMap_ = namespaces;
        } else {
            namespaceMap_ = new HashMap();
        }
    }

    public String getLocalName() {
        return "XPath";
    }

    public String getNamespace() {
        return "http://www.w3.org/2000/09/xmldsig#";
    }

    public String getXpath() {
        return xpath_;
    }

    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
        Element element = super.marshalElement(context, parent, nextSibling);

        // The expression is written as text after the base class has built the element.
        if (xpath_ != null) {
            DOMUtils.addTextToElement(element, xpath_);
        }

        return element;
    }

    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
        super.marshalAttributes(context, element);
        // Each entry becomes an xmlns:prefix attribute in the namespace-declaration namespace. An
        // empty map writes no declarations.
        if (!namespaceMap_.isEmpty()) {
            Document document = DOMUtils.getOwnerDocument(element);

            Iterator entries = namespaceMap_.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();

                Attr attr = document.createAttributeNS(DOMUtils.NamespaceSpecNS, "xmlns:" + (String) entry.getKey());
                attr.setValue((String) entry.getValue());
                element.setAttributeNodeNS(attr);
            }
        }
    }

    protected void unmarshalElement(DOMCryptoContext context, Element element)
            throws MarshalException {
        super.unmarshalElement(context, element);

        xpath_ = DOMUtils.getAllTextFromChildren(element);
    }

    protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
        super.unmarshalAttributes(attrs, context);

        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attrib = (Attr) attrs.item(i);
            String attr = attrib.getName();
            // Skips ordinary attributes and the default "xmlns" declaration, which has no colon.
            // Only prefixed declarations such as "xmlns:ds" are stored, under the local name "ds".
            if (!DOMUtils.NamespaceSpecNS.equals(attrib.getNamespaceURI()) || !attr.startsWith("xmlns:")) {
                continue;
            }
            namespaceMap_.put(attrib.getLocalName(), attrib.getValue());
        }
    }

    protected String xpath_;
    protected Map namespaceMap_;
}
