/*
 * Holds the namespace prefix list of an exclusive canonicalization InclusiveNamespaces element.
 * The list is either copied from a caller's list or read from a node during construction. On
 * marshalling it is written back as one space-separated PrefixList attribute. The node constructor
 * must create the list before unmarshal runs, and unmarshalAttributes then replaces it with the
 * parsed tokens.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ExcC14NParameterImpl extends AlgorithmParameterImpl {

    /**
     * Parses an existing InclusiveNamespaces node. The context is checked first, so a null context
     * fails before any parsing.
     */
    public ExcC14NParameterImpl(DOMCryptoContext context, Node node)
            throws MarshalException {
        super(node);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        prefixList_ = new ArrayList();
        unmarshal(context);
    }

    /**
     * Copies the caller's prefixes through Utils.copyList, passing String as the element class.
     * The String class is loaded once and cached in stringClass.
     */
    public ExcC14NParameterImpl(List prefixes) {
        prefixList_ = Utils.copyList(prefixes,
                (stringClass == null ? stringClass = loadClass("java.lang.String") : stringClass),
                "prefixList", true, true);
    }

    public List getPrefixList() {
        return prefixList_;
    }

    public String getLocalName() {
        return "InclusiveNamespaces";
    }

    public String getNamespace() {
        // this is the Excl C14n namespace!
        return "http://www.w3.org/2001/10/xml-exc-c14n#";
    }

    /**
     * Joins the prefixes with single spaces, for example ["ds", "xsi"] becomes "ds xsi". The first
     * element is taken outside the loop so that no leading space is written.
     */
    protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
        super.marshalAttributes(context, element);
        // PrefixList Attribute
        Iterator it = prefixList_.iterator();
        String prefixList = new String();
        if (it.hasNext()) {
            prefixList = (String) it.next();
            while (it.hasNext()) {
                String prefix = (String) it.next();
                prefixList += " " + prefix;
            }
        }
        // An empty prefix list writes no PrefixList attribute at all, rather than an empty one.
        if (prefixList.length() > 0) {
            Attr prefixListAttr =
                    DOMUtils.getOwnerDocument(element).createAttributeNS("", "PrefixList");
            prefixListAttr.setNodeValue(prefixList);
            element.setAttributeNodeNS(prefixListAttr);
        }
    }

    protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException {
        super.unmarshalAttributes(attrs, context);

        // The attribute is looked up with no namespace. A missing attribute is treated as an empty
        // value, so the result is an empty list rather than an error.
        Node prefixListAttr = attrs.getNamedItemNS(null, "PrefixList");
        String prefixList = (prefixListAttr == null) ? "" : prefixListAttr.getNodeValue();

        // prefix list is space delimited
        StringTokenizer st = new StringTokenizer(prefixList);
        // Tokens split on any whitespace run, so repeated spaces yield no empty prefixes. An empty
        // or missing attribute gives an empty list.
        prefixList_ = new ArrayList();
        while (st.hasMoreTokens()) {
            String prefix = st.nextToken();
            prefixList_.add(prefix);
        }
    }

    // fields
    protected List prefixList_;
    /**
     * Cache for the String class used by the list-copying constructor. It is filled lazily on
     * first use.
     */
    static Class stringClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so callers need not handle a checked
     * exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
