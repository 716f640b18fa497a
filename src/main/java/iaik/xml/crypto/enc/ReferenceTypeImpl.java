/*
 * Shared base for URI-based reference elements such as KeyReference. It adds an ordered list of
 * child structures to the URI and Id passed to DOMURIReferenceImpl. The node constructor only
 * prepares the empty list, and subclasses then call unmarshal, during which unmarshalStructures
 * feeds each element child to putChildStructure. getChildStructures returns the superclass
 * children followed by content_ for marshalling.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DOMURIReferenceImpl;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.ReferenceType;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the abstract class implements <code>ReferenceType</code> proprietary 
 * element defined in XML Encryption.
 */
public abstract class ReferenceTypeImpl extends DOMURIReferenceImpl implements ReferenceType {

    /**
     * @param node
     */
    protected ReferenceTypeImpl(Node node) {
      super(node);
      
      // No parsing happens here. KeyReferenceImpl, for example, calls unmarshal after super(node),
      // and that unmarshal fills this list.
      content_ = new ArrayList();
    }

    /**
     * @param uri
     * @param id
     * @param content
     */
    protected ReferenceTypeImpl(String uri, String id, List content) {
      super(uri, id);
      
      // The null check runs only after super(uri, id), but a null uri still ends construction with
      // a NullPointerException.
      if (uri == null)
        throw new NullPointerException("The argument 'uri' must not be null.");
      
      if (xmlStructureClass == null)
        xmlStructureClass = loadClass("javax.xml.crypto.XMLStructure");
      
      // Unlike EncryptionPropertyImpl, which passes false for both Utils.copyList flags, this call
      // passes true for both.
      content_ = Utils.copyList(content, xmlStructureClass, "content", true, true);
    }

    /**
     * @see javax.xml.crypto.enc.EncryptedReference#getContent()
     */
    public List getContent() {
      return Collections.unmodifiableList(content_);
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
     */
    protected List getChildStructures() {
      List list = super.getChildStructures();
      list.addAll(content_);
      return list;
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
     */
    protected void putChildStructure(DOMStructure child)
        throws MarshalException {
      super.putChildStructure(child);
      content_.add(child);
    }

    /**
     * @param childNodes
     * @see iaik.xml.crypto.dom.DOMStructure#unmarshalStructures(org.w3c.dom.NodeList, javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalStructures(NodeList childNodes, DOMCryptoContext context)
        throws MarshalException {
      if (childNodes == null)
        return;
      
      Node childNode;
      DOMStructure child;
      for(int i = 0, n = childNodes.getLength(); i < n; i++) {
        childNode = childNodes.item(i);
        if (childNode.getNodeType() != Node.ELEMENT_NODE)
          continue;

        // Unrecognised elements are wrapped by wrapNode instead of being dropped, so content_
        // keeps every element child in document order.
        child = getInstance(childNode, context);
        
        if (child != null)
          putChildStructure(child);
        else
          putChildStructure(DOMStructure.wrapNode(childNode));
      }
    }

    protected List content_;
    
    static Class xmlStructureClass;

    /**
     * @param name the fully qualified class name
     * @return the loaded class
     */
    static Class loadClass(String name) {
      // A missing class is rethrown as NoClassDefFoundError, so constructors need not declare a
      // checked exception.
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
}
