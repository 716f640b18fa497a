/*
 * Represents one XPath element of the XPath Filter 2.0 transform. It holds the filter type as one
 * of "intersect", "subtract" or "union", the XPath expression text, and a map from prefix to
 * namespace URI. Filter and namespaces are written as attributes, and the expression as the
 * element text. Unmarshalling validates the Filter attribute and collects xmlns:prefix
 * declarations into the map. Afterwards the node constructor requires both the filter and the
 * expression.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.spec.XPathType;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XPath2ParameterImpl extends AlgorithmParameterImpl {

    /**
     * Parses an existing XPath filter node. It fails with MarshalException if the filter or
     * expression is missing after unmarshalling.
     */
    public XPath2ParameterImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        // The map exists before unmarshal runs, which fills it from the element's xmlns:prefix
        // declarations.
        namespaceMap_ = new HashMap();
        unmarshal(context);
        if (filter_ == null || xpath_ == null) {
            throw new MarshalException("The content of element '" + node + "' is not complete.");
        }
    }

    /**
     * Builds from an XPathType. INTERSECT maps to "intersect" and SUBTRACT to "subtract", and
     * every other filter falls through to "union". The namespace map is the one returned by
     * getNamespaceMap.
     */
    public XPath2ParameterImpl(XPathType xPathType) {
        if (xPathType == null) {
            throw new NullPointerException("Argument 'xPathType' must not be null");
        }
        xPathType_ = xPathType;
        if (xPathType.getFilter().equals(XPathType.Filter.INTERSECT)) {
            filter_ = "intersect";
        } else if (xPathType.getFilter().equals(XPathType.Filter.SUBTRACT)) {
            filter_ = "subtract";
        } else {
            filter_ = "union";
        }
        xpath_ = xPathType.getExpression();
        namespaceMap_ = xPathType.getNamespaceMap();
    }

    public String getLocalName() {
        return "XPath";
    }

    public String getNamespace() {
        return "http://www.w3.org/2002/06/xmldsig-filter2";
    }

    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
        super.marshalAttributes(context, element);

        Document document = DOMUtils.getOwnerDocument(element);

        // Filter Attribute
        Attr filterAttr = document.createAttributeNS("", "Filter");
        filterAttr.setValue(filter_);
        element.setAttributeNode(filterAttr);

        if (!namespaceMap_.isEmpty()) {
            Iterator entries = namespaceMap_.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry entry = (Map.Entry) entries.next();

                Attr attr = document.createAttributeNS(DOMUtils.NamespaceSpecNS, "xmlns:" + (String) entry.getKey());
                attr.setValue((String) entry.getValue());
                element.setAttributeNodeNS(attr);
            }
        }
    }

    protected Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
            throws MarshalException {
        // The expression goes in as the element's text after the base class has created the
        // element and its attributes.
        Element element = super.marshalElement(context, parent, nextSibling);

        if (xpath_ != null) {
            DOMUtils.addTextToElement(element, xpath_);
        }

        return element;
    }

    protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
        super.unmarshalAttributes(attrs, context);
        Attr filterAttr = (Attr) attrs.getNamedItemNS(null, "Filter");
        String filter = (filterAttr != null) ? filterAttr.getValue() : null;
        // The comparison is case-sensitive, so a missing attribute or a value such as "Union" is
        // rejected.
        if (filter == null || !(filter.equals("intersect") || filter.equals("subtract") || filter.equals("union"))) {
            throw new MarshalException("XPath 'Filter'-Attribute value must be one of: 'intersect', 'subtract', 'union'");
        }
        filter_ = filter;

        // Only attributes in the namespace-declaration namespace whose names start with "xmlns:"
        // are kept, keyed by local name; "xmlns:ds" is stored under "ds". A default "xmlns"
        // declaration has no colon and is skipped.
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attrib = (Attr) attrs.item(i);
            if (DOMUtils.NamespaceSpecNS.equals(attrib.getNamespaceURI()) && attrib.getName().startsWith("xmlns:")) {
                namespaceMap_.put(attrib.getLocalName(), attrib.getValue());
            }
        }
    }

    protected void unmarshalElement(DOMCryptoContext context, Element element)
            throws MarshalException {
        super.unmarshalElement(context, element);

        // All text below the element becomes the expression. The node constructor then checks it
        // for null.
        xpath_ = DOMUtils.getAllTextFromChildren(element);
    }

    public String getFilter() {
        return filter_;
    }

    public String getXpath() {
        return xpath_;
    }

    // fields
    protected String filter_;
    protected String xpath_;
    protected Map namespaceMap_;
    /**
     * Set only by the XPathType constructor; it stays null for instances built from a node.
     */
    protected XPathType xPathType_;
}
