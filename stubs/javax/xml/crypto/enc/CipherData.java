// Stand-in for the JSR 106 XML Encryption API (CipherData), written from this project's callers.
package javax.xml.crypto.enc;

import javax.xml.crypto.XMLStructure;

/** The content of xenc CipherData: a CipherValue or a CipherReference. */
public interface CipherData extends XMLStructure {
}
