/*
 * Holds the DataReference and KeyReference entries of an XML Encryption ReferenceList, either
 * parsed from a DOM node or copied from a caller's list. During parsing, putChildStructure keeps
 * only ReferenceType children in references_. getChildStructures returns those entries for
 * marshalling, and getReferences exposes a read-only view of them.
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
import javax.xml.crypto.enc.ReferenceType;

import org.w3c.dom.Node;

/**
 * This class is the implementation for <code>ReferenceList</code> element from
 * XML Encryption definition.
 */
public class ReferenceListImpl extends XencDOMStructure {

    /**
     * @param context
     * @param node
     * @throws MarshalException
     */
    public ReferenceListImpl(DOMCryptoContext context, Node node) throws MarshalException {
      super(node);
      
      if (context == null)
        throw new NullPointerException("Argument 'context' must not be null");
      
      // The list must exist before unmarshal(context), because putChildStructure adds to it.
      references_ = new ArrayList();
      
      unmarshal(context);
      
      // A ReferenceList with no ReferenceType child is rejected, even when it has other child
      // elements.
      if (references_.isEmpty())
        throw new MarshalException("The content of element '" + node + "' is not complete.");
    }

    /**
     * @param references
     */
    public ReferenceListImpl(List references) {
      // Both implementation classes are loaded by name on first use and cached in static fields
      // shared by all instances.
      if (dataReferenceClass == null)
        dataReferenceClass = loadClass("iaik.xml.crypto.enc.DataReferenceImpl");

      if (keyReferenceClass == null)
        keyReferenceClass = loadClass("iaik.xml.crypto.enc.KeyReferenceImpl");

      // The array names the two accepted classes, so copyList checks each element against these
      // classes.
      Class[] xmlStructureClasses = {dataReferenceClass, keyReferenceClass};
      references_  = Utils.copyList(references, xmlStructureClasses, "references", false, false);
    }

    /**
     * @return an unmodifiable list of the contained references
     */
    public List getReferences() {
      return Collections.unmodifiableList(references_);
    }

    /**
     * @see iaik.xml.crypto.XMLStructureExt#getLocalName()
     */
    public String getLocalName() {
      return "ReferenceList";
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
     */
    protected List getChildStructures() {
      List list = super.getChildStructures();
      list.addAll(references_);
      return list;
    }

    /**
     * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
     */
    protected void putChildStructure(DOMStructure child)
        throws MarshalException {
      super.putChildStructure(child);
      // Children that are not ReferenceType are still passed to the superclass but are not kept
      // here. They therefore never appear in getReferences or in the list this class adds in
      // getChildStructures.
      if (child instanceof ReferenceType)
        references_.add((ReferenceType) child);
    }

    protected List references_;
    
    static Class dataReferenceClass;
    static Class keyReferenceClass;

    /**
     * @param name the fully qualified class name
     * @return the loaded class
     */
    static Class loadClass(String name) {
      // A missing class becomes NoClassDefFoundError, so callers need not handle a checked
      // exception.
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
}
