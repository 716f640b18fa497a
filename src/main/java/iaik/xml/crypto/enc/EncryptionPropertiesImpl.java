/*
 * Holds the EncryptionProperty children of an EncryptionProperties element, along with its
 * optional Id, either copied from a caller's list or collected while unmarshalling a node. During
 * unmarshalling, putChildStructure appends each EncryptionPropertyImpl child in the order it
 * arrives, and the node constructor rejects a result with none. The list is exposed read-only and
 * supplies the child structures, while the Id is produced as an attribute.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionProperties;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of {@link EncryptionProperties}.
 */
public class EncryptionPropertiesImpl extends XencDOMStructure implements EncryptionProperties {

  /**
   * Mutable backing list; getProperties returns an unmodifiable view of it, so later additions are
   * visible through that view.
   */
  protected List encryptionProperties_;
  
  protected String id_;
  
  /**
   * Constructing an <code>EncryptionProperties</code> instance by unmarshalling
   * the given {@link Node}.
   * 
   * @param context the DOMCryptoContext.
   * @param node the unmarshalled node.
   * 
   * @throws MarshalException when the <code>node</code> can't be fully unmarshalled.
   */
  public EncryptionPropertiesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    
    // The list must exist before unmarshal runs, because putChildStructure appends to it during
    // unmarshalling.
    encryptionProperties_ = new ArrayList();
    
    unmarshal(context);
    
    // Rejects an element without EncryptionPropertyImpl children, for example one holding only
    // whitespace text; the message embeds the node's string form.
    if (encryptionProperties_.isEmpty()) {
      throw new MarshalException("The content of element '" + node + 
          "' is not complete.");
    }
  }

  /**
   * Elements are copied through Utils.copyList and checked against the EncryptionProperty
   * interface; no check for an empty list is made in this class.
   */
  public EncryptionPropertiesImpl(List encryptionPropertys, String id) {
    encryptionProperties_ = Utils.copyList(encryptionPropertys, encryptionPropertyClass(),
        "properties", false, false);
    id_ = id;
  }
  
  public String getLocalName() {
    return "EncryptionProperties";
  }
  
  public String getId() {
    return id_;
  }
  
  public List getProperties() {
    return Collections.unmodifiableList(encryptionProperties_);
  }

  /**
   * Returns a fresh list each time, so adding to it leaves the stored properties untouched; base
   * class children are not included.
   */
  protected List getChildStructures() {
    List retVal = new ArrayList();
    retVal.addAll(encryptionProperties_);
    return retVal;
  }
  
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    if (childStructure instanceof EncryptionPropertyImpl) {
      encryptionProperties_.add((EncryptionPropertyImpl) childStructure);
    }
  }

  /**
   * The Id attribute is returned rather than set on element, and null is returned when no id
   * exists; the base class result is discarded.
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    
    if (id_ != null) {
      Attr attr = element.getOwnerDocument().createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    } else {
      return null;
    }
  }
  
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    id_ = unmarshalIDAttribute(attributes, context, "Id");
  }

  static Class encryptionPropertyClass;
  /**
   * Resolves the interface by name on first use and caches it in the static field for later calls.
   */
  static Class encryptionPropertyClass() {
    if (encryptionPropertyClass == null) {
      encryptionPropertyClass = classForName("javax.xml.crypto.enc.EncryptionProperty");
    }
    return encryptionPropertyClass;
  }
  
  /**
   * A missing class becomes a NoClassDefFoundError, which is unchecked, so callers need no checked
   * exception handling.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
