/*
 * Holds the XSLT stylesheet element for an XSLT transform. The stylesheet node is kept as given,
 * and a deep copy is made inside a fresh, otherwise empty document. On marshalling the node is
 * inserted into the target parent directly, instead of building a new element, and an imported
 * copy is used when the documents differ. getStylesheet returns the private copy, while
 * marshalling uses the stored node.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XSLTTransformParameterImpl extends AlgorithmParameterImpl {

    /**
     * Takes the stylesheet from the given node via the overridden unmarshal. It fails if no node
     * was obtained.
     */
    public XSLTTransformParameterImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(context);
        if (stylesheet_ == null) {
            throw new MarshalException("The content of element '" + node + "' is not complete.");
        }
    }

    /**
     * Wraps a caller-supplied stylesheet node and immediately makes the separate copy returned by
     * getStylesheet.
     */
    public XSLTTransformParameterImpl(Node node) {
        if (node == null) {
            throw new NullPointerException("Argument 'node' must not be null");
        }
        stylesheet_ = node;
        copyStylesheet();
    }

    public String getLocalName() {
        return "stylesheet";
    }

    public String getNamespace() {
        return "http://www.w3.org/1999/XSL/Transform";
    }

    public Element marshalElement(DOMCryptoContext context, Node parent, Node nextSibling)
            throws MarshalException {
        Document document = DOMUtils.getOwnerDocument(parent);
        Node stylesheetCpy;
        // If the parent's document already owns the stylesheet, the node itself is inserted, which
        // moves it out of its current position. Otherwise a deep imported copy is inserted and the
        // stored node is left untouched.
        if (document == DOMUtils.getOwnerDocument(stylesheet_)) {
            stylesheetCpy = stylesheet_;
        } else {
            stylesheetCpy = document.importNode(stylesheet_, true);
        }
        // With a null nextSibling the node is appended as the last child. The cast requires the
        // stylesheet node to be an Element.
        return (Element) parent.insertBefore(stylesheetCpy, nextSibling);
    }

    /**
     * Does not call the base class and writes no attributes. It only checks that the element's own
     * prefix is declared in scope.
     */
    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
        // throw if there is no namespace declaration in scope for the prefix
        String prefix = element.getPrefix();
        if (!isNSDeclInScope(prefix, element.getNamespaceURI())) {
            throw new MarshalException("Namespace declaration for prefix \"" + prefix + "\" not in scope. Please fix stylesheet.");
        }
    }

    /**
     * Replaces the base unmarshalling completely. The stylesheet is taken as the structure's node,
     * and its children are not parsed.
     */
    public void unmarshal(DOMCryptoContext context) throws MarshalException {
        stylesheet_ = getNode();
        copyStylesheet();
    }

    /**
     * Deep-imports the stylesheet into a new document and makes it the root, so the copy has an
     * owner document separate from the stored node. A parser setup failure is turned into an
     * unchecked RuntimeException.
     */
    private void copyStylesheet() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
            builder = factory.newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException("Failed to initialize DocumentBuilder." + ex);
        }

        Document document = builder.newDocument();
        stylesheetCpy_ = document.importNode(stylesheet_, true);
        document.appendChild(stylesheetCpy_);
    }

    /**
     * Returns the copy, so changes to the returned node do not reach the stored node that
     * marshalling writes.
     */
    public Node getStylesheet() {
        return stylesheetCpy_;
    }

    protected Node stylesheetCpy_;
    protected Node stylesheet_;
}
