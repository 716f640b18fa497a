// Stand-in for the JSR 106 XML Encryption API (XMLEncryptionFactory), written from this project's callers.
package javax.xml.crypto.enc;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

/** Creates XML Encryption structures and unmarshals EncryptedData and EncryptedKey elements. */
public abstract class XMLEncryptionFactory {

  /** For subclasses. */
  protected XMLEncryptionFactory() {
  }

  /** Returns the provider's "XMLEncryptionFactory" service for the mechanism type (such as "DOM"). */
  public static XMLEncryptionFactory getInstance(String mechanismType, Provider provider) {
    if (mechanismType == null) {
      throw new NullPointerException("Argument 'mechanismType' must not be null.");
    }
    if (provider == null) {
      throw new NullPointerException("Argument 'provider' must not be null.");
    }
    Provider.Service s = provider.getService("XMLEncryptionFactory", mechanismType);
    if (s == null) {
      throw new NoSuchMechanismException("Mechanism type " + mechanismType
          + " not available from provider " + provider.getName());
    }
    try {
      return (XMLEncryptionFactory) s.newInstance(null);
    } catch (NoSuchAlgorithmException e) {
      throw new NoSuchMechanismException(e.getMessage(), e);
    }
  }

  /** Creates an EncryptedData whose cipher text is held in a CipherValue. */
  public abstract EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted,
      EncryptionMethod encMethod, KeyInfo keyInfo, EncryptionProperties props, String id);

  /** Creates an EncryptedData whose cipher text is referenced by the CipherReference. */
  public abstract EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted,
      EncryptionMethod encMethod, KeyInfo keyInfo, EncryptionProperties props, String id,
      CipherReference cipherRef);

  /** Creates an EncryptedKey whose cipher text is held in a CipherValue. */
  public abstract EncryptedKey newEncryptedKey(ToBeEncryptedKey toBeEncryptedKey,
      EncryptionMethod encMethod, KeyInfo keyInfo, EncryptionProperties props,
      List referenceList, String id, String carriedKeyName, String recipient);

  /** Creates an EncryptedKey whose cipher text is referenced by the CipherReference. */
  public abstract EncryptedKey newEncryptedKey(ToBeEncryptedKey toBeEncryptedKey,
      EncryptionMethod encMethod, KeyInfo keyInfo, EncryptionProperties props,
      List referenceList, String id, String carriedKeyName, String recipient,
      CipherReference cipherRef);

  /** Creates an EncryptionMethod for the algorithm URI. */
  public abstract EncryptionMethod newEncryptionMethod(String algorithm, Integer keySize,
      EncryptionMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

  /** Creates an AgreementMethod for the algorithm URI. */
  public abstract AgreementMethod newAgreementMethod(String algorithm, byte[] kaNonce,
      XMLStructure originatorKeyInfo, XMLStructure recipientKeyInfo,
      AgreementMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

  /** Creates a CanonicalizationMethod for the algorithm URI. */
  public abstract CanonicalizationMethod newCanonicalizationMethod(String algorithm,
      C14NMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

  /** Creates a CipherReference to the URI with the given Transforms. */
  public abstract CipherReference newCipherReference(String uri, List transforms);

  /** Creates a DataReference to the URI with the given content. */
  public abstract DataReference newDataReference(String uri, List content);

  /** Creates a KeyReference to the URI with the given content. */
  public abstract KeyReference newKeyReference(String uri, List content);

  /** Creates EncryptionProperties from EncryptionProperty entries. */
  public abstract EncryptionProperties newEncryptionProperties(List props, String id);

  /** Creates an EncryptionProperty with content, Target, Id and extra attributes. */
  public abstract EncryptionProperty newEncryptionProperty(List content, String target,
      String id, Map attributes);

  /** Unmarshals the EncryptedData or EncryptedKey element the context names. */
  public abstract EncryptedType unmarshalEncryptedType(XMLDecryptContext context)
      throws MarshalException;

  /** Tells whether the feature is supported. */
  public abstract boolean isFeatureSupported(String feature);
}
