/*
 * Models an xenc CipherReference: a URI, optionally with Transforms, that says where the cipher
 * bytes are. It is built either from a DOM element or from a URI string and a transform list. On
 * unmarshal the URI attribute is parsed into a URI object, and on marshal it is written back as an
 * unprefixed URI attribute. A Transforms child is captured by putChildStructure. Dereferencing is
 * inherited, and CipherDataImpl relies on it to fetch referenced ciphertext.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.enc.CipherReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CipherReferenceImpl extends ReferenceType implements DOMURIReference ,CipherReference {

    public CipherReferenceImpl(DOMCryptoContext context, Node element) 
        throws MarshalException {
        super(element);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null.");
        }
        unmarshal(context);
        // A CipherReference without a URI attribute is rejected, so instances built from DOM
        // always hold a parsed URI.
        if (uri_ == null) {
            throw new MarshalException("The content of element '" + element + "' is not complete.");
        }
    }
    
    public CipherReferenceImpl(String uri, List transforms, String type, String id) {
        super(uri, type);
        // An empty list is treated like null: no Transforms child is created, and getTransforms
        // then reports an empty list.
        if (transforms != null && !transforms.isEmpty()) {
            transforms_ = new TransformsImpl(transforms);
        }
        id_ = id;
    }

    public CipherReferenceImpl(String uri, List transforms) {
        // The null check has to come after this(...) because the constructor call must be first;
        // the four-argument constructor does not check uri itself.
        this(uri, transforms, null, null);
        if (uri == null) {
            throw new NullPointerException("The argument 'uri' must not be null.");
        }
    }
    
    public List getTransforms() {
        // With no transforms, the shared Collections.EMPTY_LIST is returned; it is immutable, so
        // callers cannot add to it.
        return transforms_ != null ? transforms_.getTransforms() : Collections.EMPTY_LIST;
    }
    
    public String getURI() {
        return uri_.toString();
    }
    
    public String getType() {
        return type_;
    }
    
    public String getLocalName() {
        return "CipherReference";
    }
    
    public String getNamespace() {
        return "http://www.w3.org/2001/04/xmlenc#";
    }
    
    protected void putChildStructure(DOMStructure child) throws MarshalException {
        super.putChildStructure(child);
        if (child instanceof TransformsImpl) {
            transforms_ = (TransformsImpl)child;
        }
    }
    
    protected void marshalAttributes(DOMCryptoContext context, Element element) 
        throws MarshalException {
        super.marshalAttributes(context, element);
        Document document = DOMUtils.getOwnerDocument(element);
        if (uri_ != null) {
            // The empty namespace URI makes URI an unqualified attribute, which matches the
            // null-namespace lookup in unmarshalAttributes.
            Attr attribute = document.createAttributeNS("", "URI");
            attribute.setValue(uri_.toString());
            element.setAttributeNodeNS(attribute);
        }
    }
    
    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context)
            throws MarshalException {
        super.unmarshalAttributes(attributes, context);
        // An absent attribute leaves uri_ unchanged, and the DOM constructor then rejects the
        // element.
        Attr attribute = (Attr)attributes.getNamedItemNS(null, "URI");
        if (attribute != null) {
            String value = attribute.getValue();
            try {
                // A value the iaik URI parser refuses becomes a MarshalException that quotes the
                // raw value.
                uri_ = new URI(value);
            } catch (URIException e) {
                throw new MarshalException("The URI '" + value + "' is not RFC 2396 compliant. " + e.getMessage());
            }
        }
    }
    
}
