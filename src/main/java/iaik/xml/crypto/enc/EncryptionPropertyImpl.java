/*
 * Models an XML Encryption EncryptionProperty element, built either from a DOM node or from a
 * content list, an optional Target and Id, and a map of xml-namespace attributes. While parsing,
 * the unmarshalAttributes override takes Id, Target and the xml-namespace attributes from the
 * element. The unmarshalStructures override passes each element child to putChildStructure, which
 * appends it to content_. For output, getChildStructures hands content_ to the superclass,
 * marshalIDAttribute builds the Id attribute, and marshalAttributes writes Target and copies of
 * the stored attributes. The getters return read-only views of the same list and map.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionProperty;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is the class implements the abstraction of <code>EncryptionProperty</code> element defined in
 * XML Encryption.
 */
public class EncryptionPropertyImpl extends XencDOMStructure implements EncryptionProperty {

    /**
     * @param context
     * @param node
     * @throws MarshalException
     */
    public EncryptionPropertyImpl(DOMCryptoContext context, Node node) throws MarshalException {
      super(node);
      
      if (context == null)
        throw new NullPointerException("Argument 'context' must not be null");
      
      // Both collections must exist before unmarshal(context) runs, because putChildStructure and
      // unmarshalAttributes add to them during parsing.
      content_ = new ArrayList(); 
      attributes_  = new HashMap();
      
      unmarshal(context);
      
      // Only element children count as content, since unmarshalStructures skips every other node
      // type, so an element holding just text or comments is rejected here.
      if (content_.isEmpty())
        throw new MarshalException("The content of element '" + node + "' is not complete.");

    }

    /**
     * @param content
     * @param target
     * @param id
     * @param attributes
     */
    public EncryptionPropertyImpl(List content, String target, String id, Map attributes) {
      // The class is loaded by name on first use and cached in the static field for all later
      // instances.
      if (xmlStructureClass == null)
        xmlStructureClass = loadClass("javax.xml.crypto.XMLStructure");

      // The caller's list is copied by Utils.copyList, with XMLStructure as the expected element
      // class, so later changes to the caller's list do not reach content_.
      content_  = Utils.copyList(content, xmlStructureClass, "content", false, false);
      id_       = id;
      target_   = target;
      // A fresh map is created even when attributes is null, so getAttributes never returns null.
      attributes_ = new HashMap();
      
      if (attributes != null) {
        
        Map.Entry entry;
        Attr attr;
        // Every value must be an Attr, or the cast throws ClassCastException. The map key is
        // stored unchanged, unlike unmarshalling, which keys by local name.
        for(Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
          entry = (Map.Entry) it.next();
          attr = (Attr) entry.getValue();
          // A null namespace also fails this check. For example, an xml:lang attribute passes,
          // while an unprefixed Target attribute throws IllegalArgumentException and no object is
          // created.
          if (!"http://www.w3.org/XML/1998/namespace".equals(attr.getNamespaceURI()))
            throw new IllegalArgumentException(
                "Attributes in Map 'attributes' must be from XML namespace.");
          
          attributes_.put(entry.getKey(), attr);
        }
      }
    }

    /**
     * @see iaik.xml.crypto.XMLStructureExt#getLocalName()
     */
    public String getLocalName() {
      return "EncryptionProperty";
    }

    /**
     * @see javax.xml.crypto.XMLStructure#getAttributes()
     */
    public Map getAttributes() {
      // The view reflects later changes to attributes_ but rejects changes made by the caller.
      return Collections.unmodifiableMap(attributes_);
    }

    /**
     * @see javax.xml.crypto.enc.EncryptedStructure#getContent()
     */
    public List getContent() {
      return Collections.unmodifiableList(content_);
    }

    /**
     * @see javax.xml.crypto.enc.EncryptionProperty#getTarget()
     */
    public String getTarget() {
      return target_;
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getId()
     */
    public String getId() {
      return id_;
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
     */
    protected void marshalAttributes(DOMCryptoContext context, Element parent) throws MarshalException {
      
      // Superclass attributes are written first, then Target when set, then the stored
      // xml-namespace attributes.
      super.marshalAttributes(context, parent);
      
      Document doc = DOMUtils.getOwnerDocument(parent);

      Attr targetAttr = null;
      if (target_ != null) {
        // Target is created as an unprefixed attribute in the owner document of parent.
        targetAttr = doc.createAttributeNS("", "Target");
        targetAttr.setValue(target_);
        parent.setAttributeNodeNS(targetAttr);
      }
      
      // Copies of the stored Attr nodes are attached, as these may belong to another document or
      // element.
      for(Iterator it = attributes_.values().iterator(); it.hasNext(); ) {
        // setAttributeNodeNS replaces any attribute on parent that has the same namespace and
        // local name.
        parent.setAttributeNodeNS((Attr) doc.importNode((Attr) it.next(), true));
      }

    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#marshalIDAttribute(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
     */
    protected Attr marshalIDAttribute(DOMCryptoContext context, Element parent) {
      
      // The superclass result is discarded. This method returns its own unprefixed Id attribute,
      // or null when id_ is null, and leaves attaching it to the caller.
      super.marshalIDAttribute(context, parent);

      Attr idAttr = null;
      if (id_ != null) {
        idAttr = parent.getOwnerDocument().createAttributeNS("", "Id");
        idAttr.setValue(id_);
      }
      
      return idAttr;
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#unmarshalAttributes(org.w3c.dom.NamedNodeMap, javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
                  
      super.unmarshalAttributes(attributes, context);
      
      // Id and Target are removed from the passed map once read, so the loop below sees only the
      // remaining attributes.
      id_ = unmarshalIDAttribute(attributes, context, "Id");
      
      if (id_ != null)
        attributes.removeNamedItemNS(null, "Id");
      
      Attr targetAttr = (Attr) attributes.getNamedItemNS(null, "Target");
      
      if (targetAttr != null) {
        target_ = targetAttr.getValue();
        attributes.removeNamedItemNS(null, "Target");
      }
      
      Attr attr;
      // n is taken after the removals. For example, with Id, Target, xml:lang and foo present, two
      // items remain: lang is kept and foo is skipped.
      for (int i = 0, n = attributes.getLength(); i < n; i++) {
        attr = (Attr) attributes.item(i);
        if (!"http://www.w3.org/XML/1998/namespace".equals(attr.getNamespaceURI()))
          continue;
        
        // Entries are keyed by local name, so xml:lang is stored under "lang", and a later
        // attribute with the same local name replaces the earlier one.
        attributes_.put(attr.getLocalName(), attr);
      }
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
     */
    protected List getChildStructures() {
      // The list returned by the superclass is extended with content_, so content follows any
      // children the superclass reports.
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
      // Every child is kept in document order, including generic wrappers for unrecognised
      // elements.
      content_.add(child);
    }

    /**
     * @param childNodes
     * @see iaik.xml.crypto.dom.DOMStructure#unmarshalStructures(org.w3c.dom.NodeList, javax.xml.crypto.dom.DOMCryptoContext)
     */
    protected void unmarshalStructures(NodeList childNodes, DOMCryptoContext context)
        throws MarshalException {
      // With no child list, content_ stays empty and the node constructor throws MarshalException.
      if (childNodes == null)
        return;
      
      Node childNode;
      DOMStructure child;
      for(int i = 0, n = childNodes.getLength(); i < n; i++) {
        childNode = childNodes.item(i);
        if (childNode.getNodeType() != Node.ELEMENT_NODE)
          continue;

        // getInstance returns a typed structure for a recognised element. A null result falls back
        // to wrapNode, so unknown elements are kept rather than dropped.
        child = getInstance(childNode, context);
        
        if (child != null)
          putChildStructure(child);
        else
          putChildStructure(DOMStructure.wrapNode(childNode));
      }
    }

    /**
     * content_ holds the child structures, id_ and target_ may be null, and attributes_ holds only
     * xml-namespace Attr nodes.
     */
    protected List content_;
    protected String id_, target_;
    protected Map attributes_;
    
    static Class xmlStructureClass;

    /**
     * @param name the fully qualified class name
     * @return the loaded class
     */
    static Class loadClass(String name) {
      // A missing class is rethrown as NoClassDefFoundError, an Error, so constructors calling
      // this need not declare a checked exception.
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
}
