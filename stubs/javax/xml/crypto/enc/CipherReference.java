// Stand-in for the JSR 106 XML Encryption API (CipherReference), written from this project's callers.
package javax.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.URIReference;

/** The xenc CipherReference element. */
public interface CipherReference extends CipherData, URIReference {

  /** Returns the Transforms applied to the referenced data (never null). */
  List getTransforms();
}
