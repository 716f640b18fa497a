// Stand-in for the JSR 106 XML Encryption API (KeyReference), written from this project's callers.
package javax.xml.crypto.enc;

/** The xenc KeyReference element. */
public interface KeyReference extends ReferenceType {
}
