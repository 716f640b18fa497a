/*
 * Builds this package's XML Encryption objects and parses encrypted elements from DOM. Each
 * factory method forwards its arguments to the matching Impl constructor. Several methods cast
 * interface arguments such as EncryptionMethod, KeyInfo and CipherReference to this library's
 * classes, so objects from another implementation fail with ClassCastException. Overloads taking a
 * CipherReference reject null, while the shorter overloads pass null for it.
 * unmarshalEncryptedType accepts only a DOMDecryptContext and lets DOMStructure.getInstance choose
 * the class for the element.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.enc.keyinfo.AgreementMethodImpl;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.enc.CipherReference;
import javax.xml.crypto.enc.DataReference;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.EncryptionProperty;
import javax.xml.crypto.enc.KeyReference;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

import org.w3c.dom.Element;

/**
 * This class implements <code>XMLEncryptionFactory</code> abstract class.
 *  
 */
public class XMLEncryptionFactory extends javax.xml.crypto.enc.XMLEncryptionFactory {
    /**
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#newEncryptedData(javax.xml.crypto.enc.ToBeEncrypted, javax.xml.crypto.enc.EncryptionMethod, javax.xml.crypto.dsig.keyinfo.KeyInfo, javax.xml.crypto.enc.EncryptionProperties, java.lang.String)
     */
    public EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted,
        EncryptionMethod encMethod, KeyInfo keyInfo,
        EncryptionProperties props, String id) throws IllegalArgumentException {

          // Passing null as the last argument builds EncryptedData without a cipher reference. A
          // null encMethod passes the cast unchanged.
          return new EncryptedDataImpl(
              toBeEncrypted, (EncryptionMethodImpl) encMethod, keyInfo, props, id, null);
    }

    /**
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#newEncryptedData(javax.xml.crypto.enc.ToBeEncrypted, javax.xml.crypto.enc.EncryptionMethod, javax.xml.crypto.dsig.keyinfo.KeyInfo, javax.xml.crypto.enc.EncryptionProperties, java.lang.String, javax.xml.crypto.enc.CipherReference)
     */
    public EncryptedData newEncryptedData(ToBeEncrypted toBeEncrypted,
        EncryptionMethod encMethod, KeyInfo keyInfo,
        EncryptionProperties props, String id, CipherReference cipherRef)
        throws IllegalArgumentException {

      // Null is rejected here because the shorter overload is the way to omit the cipher
      // reference.
      if (cipherRef == null)
        throw new NullPointerException("Argument 'cipherRef' must not be null.");
      
      return new EncryptedDataImpl(
          toBeEncrypted, (EncryptionMethodImpl) encMethod, keyInfo, props, id,
          (CipherReferenceImpl) cipherRef);
    }

    /**
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#newEncryptedKey(javax.xml.crypto.enc.ToBeEncryptedKey, javax.xml.crypto.enc.EncryptionMethod, javax.xml.crypto.dsig.keyinfo.KeyInfo, javax.xml.crypto.enc.EncryptionProperties, java.util.List, java.lang.String, java.lang.String, java.lang.String)
     */
    public EncryptedKey newEncryptedKey(
        ToBeEncryptedKey toBeEncryptedKey, EncryptionMethod encMethod,
        KeyInfo keyInfo, EncryptionProperties props,
        List referenceList, String carriedKeyName, String type, String recipient) {

      // keyInfo must be a KeyInfoImpl or null, unlike newEncryptedData, which passes it uncast.
      // referenceList is forwarded as given, without checks in this method.
      return new EncryptedKeyImpl(
          toBeEncryptedKey, (EncryptionMethodImpl) encMethod, (KeyInfoImpl) keyInfo, props,
          referenceList, carriedKeyName, type, recipient, null);
    }

    /**
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#newEncryptedKey(javax.xml.crypto.enc.ToBeEncryptedKey, javax.xml.crypto.enc.EncryptionMethod, javax.xml.crypto.dsig.keyinfo.KeyInfo, javax.xml.crypto.enc.EncryptionProperties, java.util.List, java.lang.String, java.lang.String, java.lang.String, javax.xml.crypto.enc.CipherReference)
     */
    public EncryptedKey newEncryptedKey(
        ToBeEncryptedKey toBeEncryptedKey, EncryptionMethod encMethod,
        KeyInfo keyInfo, EncryptionProperties props,
        List referenceList, String carriedKeyName, String type, String recipient,
        CipherReference cipherRef) {
      
      // Null is rejected here; the overload without cipherRef builds an EncryptedKey with no
      // cipher reference.
      if (cipherRef == null)
        throw new NullPointerException("Argument 'cipherRef' must not be null.");

      return new EncryptedKeyImpl(
          toBeEncryptedKey, (EncryptionMethodImpl) encMethod, (KeyInfoImpl) keyInfo, props,
          referenceList, carriedKeyName, type, recipient, (CipherReferenceImpl) cipherRef);
    }

    /**
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#newEncryptionMethod(java.lang.String, java.lang.Integer, javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec)
     */
    public EncryptionMethod newEncryptionMethod(String method,
        Integer keySize, EncryptionMethodParameterSpec spec)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

      // keySize may be null and is passed through. Checking method and spec is left to
      // EncryptionMethodImpl, which can throw the declared exceptions.
      return new EncryptionMethodImpl(method, keySize, spec);
    }

    /**
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#newAgreementMethod(java.lang.String, byte[], javax.xml.crypto.XMLStructure, javax.xml.crypto.XMLStructure, javax.xml.crypto.enc.spec.AgreementMethodParameterSpec)
     */
    public AgreementMethod newAgreementMethod(String algorithm,
        byte[] kaNonce, XMLStructure originatorKeyInfo, XMLStructure recipientKeyInfo,
        AgreementMethodParameterSpec spec) throws NoSuchAlgorithmException,
        InvalidAlgorithmParameterException {
      
      // Both key infos are typed as XMLStructure but must be KeyInfoImpl instances or null, or the
      // cast throws ClassCastException.
      return new AgreementMethodImpl(algorithm, kaNonce, (KeyInfoImpl) originatorKeyInfo,
          (KeyInfoImpl) recipientKeyInfo, spec);
    }

    /**
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#newCanonicalizationMethod(java.lang.String, javax.xml.crypto.dsig.spec.C14NMethodParameterSpec)
     */
    public CanonicalizationMethod newCanonicalizationMethod(String algorithm,
        C14NMethodParameterSpec spec) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

      // The canonicalization method object from the dsig package is reused for encryption.
      return new CanonicalizationMethodImpl(algorithm, spec);
    }

    /**
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#newCipherReference(java.lang.String, java.util.List)
     */
    public CipherReference newCipherReference(String uri, List transforms) {
      return new CipherReferenceImpl(uri, transforms);
    }

    /**
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#newDataReference(java.lang.String, java.util.List)
     */
    public DataReference newDataReference(String uri, List referenceList) {
      
      // The Id is always null, so references built by this factory carry no Id.
      return new DataReferenceImpl(uri, null, referenceList);
    }

    /**
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#newKeyReference(java.lang.String, java.util.List)
     */
    public KeyReference newKeyReference(String uri, List referenceList) {
      // referenceList becomes the content of the KeyReference in ReferenceTypeImpl, where a null
      // uri throws NullPointerException.
      return new KeyReferenceImpl(uri, null, referenceList);
    }

    /**
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#newEncryptionProperties(java.util.List, java.lang.String)
     */
    public EncryptionProperties newEncryptionProperties(List props, String id) {
      // The property list and Id are handed to EncryptionPropertiesImpl unchanged.
      return new EncryptionPropertiesImpl(props, id);
    }

    /**
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#newEncryptionProperty(java.util.List, java.lang.String, java.lang.String, java.util.Map)
     */
    public EncryptionProperty newEncryptionProperty(List props, String target, String id,
        Map attrs) {
      // attrs may be null. Otherwise every value must be an Attr in the XML namespace, or
      // EncryptionPropertyImpl throws IllegalArgumentException.
      return new EncryptionPropertyImpl(props, target, id, attrs);
    }

    /**
     * unmarshal EncryptedData or EncryptedKey
     * @param encryptedContext
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#unmarshalEncryptedType(javax.xml.crypto.enc.XMLDecryptContext)
     */
    public EncryptedType unmarshalEncryptedType(XMLDecryptContext encryptedContext) throws MarshalException {
      // Any other context type, including null, gets a MarshalException.
      if (!(encryptedContext instanceof DOMDecryptContext))
        throw new MarshalException(
            "The DOM XML representation mechanism is supported only.");
      
      // The element supplied by the context is the one that gets parsed, whether it holds
      // EncryptedData or EncryptedKey.
      Element element = ((DOMDecryptContext) encryptedContext).
        getEncryptedData();
     
      try {
        // getInstance picks the structure class from the element. Any result that is not an
        // EncryptedTypeImpl becomes a MarshalException through the catch, while a null result
        // passes the cast and is returned as null.
        return (EncryptedTypeImpl) DOMStructure.getInstance(element, (DOMDecryptContext) encryptedContext);
      } catch (ClassCastException cce) {
        throw new MarshalException("The element specified in context "+
            "is not a valid EncryptedData or EncryptedKey element");
      }

    }

    /**
     * @see javax.xml.crypto.enc.XMLEncryptionFactory#isFeatureSupported(java.lang.String)
     */
    public boolean isFeatureSupported(String feature) {
      // Every feature string, including null, is reported as unsupported.
      return false;
    }
}
