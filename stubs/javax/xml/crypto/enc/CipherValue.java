// Stand-in for the JSR 106 XML Encryption API (CipherValue), written from this project's callers.
package javax.xml.crypto.enc;

/** The xenc CipherValue element. */
public interface CipherValue extends CipherData {
}
