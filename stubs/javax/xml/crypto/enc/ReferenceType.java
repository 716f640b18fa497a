// Stand-in for the JSR 106 XML Encryption API (ReferenceType), written from this project's callers.
package javax.xml.crypto.enc;

import javax.xml.crypto.XMLStructure;

/** The xenc ReferenceType shared by DataReference and KeyReference. */
public interface ReferenceType extends XMLStructure {

  /** Returns the URI attribute. */
  String getURI();
}
