// Stand-in for the JSR 106 XML Encryption API (DataReference), written from this project's callers.
package javax.xml.crypto.enc;

/** The xenc DataReference element. */
public interface DataReference extends ReferenceType {
}
