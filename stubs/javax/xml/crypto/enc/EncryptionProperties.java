// Stand-in for the JSR 106 XML Encryption API (EncryptionProperties), written from this project's callers.
package javax.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/** The xenc EncryptionProperties element. */
public interface EncryptionProperties extends XMLStructure {

  /** Returns the Id attribute, or null. */
  String getId();

  /** Returns the EncryptionProperty entries. */
  List getProperties();
}
