// Stand-in for the JSR 106 XML Encryption API (EncryptionMethod), written from this project's callers.
package javax.xml.crypto.enc;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.XMLStructure;

/** The xenc EncryptionMethod element. */
public interface EncryptionMethod extends AlgorithmMethod, XMLStructure {

  /** Returns the KeySize in bits, or null. */
  Integer getKeySize();
}
