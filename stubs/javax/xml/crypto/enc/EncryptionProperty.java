// Stand-in for the JSR 106 XML Encryption API (EncryptionProperty), written from this project's callers.
package javax.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/** The xenc EncryptionProperty element. */
public interface EncryptionProperty extends XMLStructure {

  /** Returns the child XMLStructures. */
  List getContent();

  /** Returns the Target attribute, or null. */
  String getTarget();

  /** Returns the Id attribute, or null. */
  String getId();
}
