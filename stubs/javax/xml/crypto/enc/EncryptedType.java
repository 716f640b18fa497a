// Stand-in for the JSR 106 XML Encryption API (EncryptedType), written from this project's callers.
package javax.xml.crypto.enc;

import java.io.InputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

/** The xenc EncryptedType shared by EncryptedData and EncryptedKey. */
public interface EncryptedType extends XMLStructure {

  /** Returns the CipherValue or CipherReference. */
  CipherData getCipherData();

  /** Returns the cipher text produced by encrypt. */
  InputStream getCipherText();

  /** Returns the EncryptionMethod, or null. */
  EncryptionMethod getEncryptionMethod();

  /** Returns the EncryptionProperties, or null. */
  EncryptionProperties getEncryptionProperties();

  /** Returns the Id attribute, or null. */
  String getId();

  /** Returns the KeyInfo, or null. */
  KeyInfo getKeyInfo();

  /** Returns the MimeType attribute, or null. */
  String getMimeType();

  /** Returns the Type attribute, or null. */
  String getType();

  /** Decrypts the cipher data with a key from the context's KeySelector. */
  InputStream decrypt(XMLDecryptContext context) throws XMLEncryptionException;

  /** Encrypts the data to be encrypted and marshals the result as the context says. */
  void encrypt(XMLEncryptContext context) throws XMLEncryptionException, MarshalException;
}
