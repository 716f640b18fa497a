/*
 * Models an XML Encryption encrypted element as a DOM structure that is either built from data to
 * encrypt or unmarshalled from an existing element, and can decrypt its cipher data. When built
 * for encryption, Type, MimeType and Encoding are copied from the ToBeEncrypted, and a CipherData
 * is always created. Marshalling and unmarshalling go through overrides of the base class hooks:
 * child structures are reported for output, and unmarshalled children are routed into fields by
 * their runtime type. decrypt selects a key through the context's KeySelector, reads the cipher
 * data and hands both to the encryption method.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.InputStream;
import java.security.Key;
import java.security.Provider;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.EncryptedType;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncrypted;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implementation of {@link EncryptedType}.
 */
public abstract class EncryptedTypeImpl extends XencDOMStructure implements EncryptedType {

  protected Provider provider_;
  
  protected EncryptionMethodImpl encryptionMethod_;
  
  protected KeyInfo keyInfo_;
  
  protected CipherDataImpl cipherData_;
  
  protected EncryptionProperties encryptionProperties_;
  
  protected String id_;

  protected String type_;

  protected String mimeType_;

  protected String encoding_;
  
  /**
   * Result of the most recent selectKey call; each call overwrites it, and it stays set after the
   * key has been returned.
   */
  protected KeySelectorResult keySelectorResult_;
  
  /**
   * The data to be encrypted.
   */
  protected ToBeEncrypted tbe_;
  
  /**
   * Default constructor.
   */
  protected EncryptedTypeImpl() {
    super();
  }
  
  /**
   * 
   * Constructing an instance from an existing <code>EncryptedType</code>
   * <code>Element</code>.
   * 
   * @param node an Element representing an <code>EncryptedType</code>.
   * 
   * @throws MarshalException if during the unmarshalling an error occurs.
   */
  protected EncryptedTypeImpl(Node node) throws MarshalException {
    super(node);
  }

  /**
   * Builds an instance for encryption; toBeEncrypted must be non-null, while method, key info,
   * properties and id may be null and are stored as given.
   */
  protected EncryptedTypeImpl(ToBeEncrypted toBeEncrypted,
      EncryptionMethodImpl encryptionMethod,
      KeyInfo keyInfo,
      EncryptionProperties encryptionProperties,
      String id,
      CipherReferenceImpl cipherReference) 
  {
    
    if (toBeEncrypted == null) {
      throw new NullPointerException("The argument 'toBeEncrypted' must not be null.");
    } else {
      tbe_ = toBeEncrypted;
    }
    
    encryptionMethod_ = encryptionMethod;
    keyInfo_ = keyInfo;
    encryptionProperties_ = encryptionProperties;
    id_ = id;
    
    // With a cipher reference the cipher data points at external cipher text; otherwise it starts
    // with an empty CipherValue.
    if (cipherReference != null) {
      cipherData_ = new CipherDataImpl(cipherReference);
    } else {
      cipherData_ = new CipherDataImpl(new CipherValueImpl());
    }
    
    // These three attributes come only from the data to encrypt, so this constructor offers no
    // separate way to set them.
    type_ = tbe_.getType();
    mimeType_ = tbe_.getMimeType();
    encoding_ = tbe_.getEncoding();
  }
  
  public CipherData getCipherData() {
    return cipherData_.getCipherData();
  }
  
  public InputStream getCipherText() throws IllegalStateException {
    return cipherData_.getCipherText();
  }
  
  public String getEncoding() {
    return encoding_;
  }
  
  public EncryptionMethod getEncryptionMethod() {
    return encryptionMethod_;
  }
  
  public EncryptionProperties getEncryptionProperties() {
    return encryptionProperties_;
  }
  
  public String getId() {
    return id_;
  }

  public KeyInfo getKeyInfo() {
    return keyInfo_;
  }
  
  public String getMimeType() {
    return mimeType_;
  }
  
  public ToBeEncrypted getToBeEncrypted() {
    return tbe_;
  }
  
  public String getType() {
    return type_;
  }

  /**
   * Non-null members are appended after the base class children in the order EncryptionMethod,
   * KeyInfo, CipherData, EncryptionProperties; for example, an element without KeyInfo contributes
   * only the other three.
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();
    if (encryptionMethod_ != null) {
      childStructures.add(encryptionMethod_);
    }
    if (keyInfo_ != null) {
      childStructures.add(keyInfo_);
    }
    if (cipherData_ != null) {
      childStructures.add(cipherData_);
    }
    if (encryptionProperties_ != null) {
      childStructures.add(encryptionProperties_);
    }
    return childStructures;
  }
  
  /**
   * Runs after the base class attributes; each of Type, MimeType and Encoding is written only when
   * its field is non-null.
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    
    Document ownerDoc = DOMUtils.getOwnerDocument(element);
    Attr attr;
    if (type_ != null) {
      attr = ownerDoc.createAttributeNS("", "Type");
      attr.setValue(type_);
      element.setAttributeNodeNS(attr);
    }
    
    if (mimeType_ != null) {
      attr = ownerDoc.createAttributeNS("", "MimeType");
      attr.setValue(mimeType_);
      element.setAttributeNodeNS(attr);
    }
    
    if (encoding_ != null) {
      attr = ownerDoc.createAttributeNS("", "Encoding");
      attr.setValue(encoding_);
      element.setAttributeNodeNS(attr);
    }
  }
  
  /**
   * The Id attribute is created and returned, not set on element here; null is returned when no id
   * exists, and the base class result is discarded.
   */
  protected Attr marshalIDAttribute(DOMCryptoContext context, Element element) {
    super.marshalIDAttribute(context, element);
    
    if (id_ != null) {
      Attr attr = element.getOwnerDocument().createAttributeNS("", "Id");
      attr.setValue(id_);
      return attr;
    } else {
      return null;
    }
  }
  
  /**
   * A later child of the same type replaces an earlier one in its field; children matching none of
   * these types are only passed to the base class.
   */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    if (childStructure instanceof EncryptionMethodImpl) {
      encryptionMethod_ = (EncryptionMethodImpl) childStructure;
    }
    
    if (childStructure instanceof KeyInfo) {
      keyInfo_ = (KeyInfo) childStructure;
    }
    
    if (childStructure instanceof CipherDataImpl) {
      cipherData_ = (CipherDataImpl) childStructure;
    }
    
    if (childStructure instanceof EncryptionProperties) {
      encryptionProperties_= (EncryptionProperties) childStructure;
    }
  }
  
  /**
   * Attributes are looked up with a null namespace, so only unqualified ones match; an absent
   * attribute leaves its field unchanged.
   */
  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    
    id_ = unmarshalIDAttribute(attributes, context, "Id");
    Attr attr = (Attr) attributes.getNamedItemNS(null, "Type");
    if (attr != null) {
      type_ = attr.getValue();
    }
    
    attr = (Attr) attributes.getNamedItemNS(null, "MimeType");
    if (attr != null) {
      mimeType_ = attr.getValue();
    }
    
    attr = (Attr) attributes.getNamedItemNS(null, "Encoding");
    if (attr != null) {
      encoding_ = attr.getValue();
    }
  }
  
  /**
   * The key is selected before the cipher data is accessed, so a selection failure throws without
   * touching the cipher data; encryptionMethod_ must be set, and the returned stream decrypts as
   * it is read.
   */
  public InputStream decrypt(XMLDecryptContext context) throws XMLEncryptionException {
    // select the key
    Key decryptionKey = selectKey(context, false);
    // access the cipher data
    InputStream cipherData = cipherData_.getCipherData(context);
    // decrypt cipher text
    return encryptionMethod_.decrypt(decryptionKey, cipherData);
  }
  
  /**
   * Passes this element's KeyInfo and method, either of which may be null, to the selector with
   * ENCRYPT or DECRYPT purpose; a missing selector, a null result, a KeySelectorException or a
   * result without a key each become an XMLEncryptionException, so a returned key is never null.
   */
  protected Key selectKey(XMLCryptoContext context, boolean encryptPurpose) throws XMLEncryptionException {
    KeySelector keySelector = context.getKeySelector();
    
    if (keySelector == null) {
      throw new XMLEncryptionException("Failed to select key. No KeySelector " +
          "provided in XMLCryptoContext.");
    } else {
      try {
        keySelectorResult_ = 
          keySelector.select(keyInfo_, encryptPurpose ? KeySelector.Purpose.ENCRYPT : KeySelector.Purpose.DECRYPT, 
              encryptionMethod_, context);
        if (keySelectorResult_ == null) {
          throw new XMLEncryptionException("Failed to select key. KeySelector " +
              "returned 'null'.");
        }
      } catch (KeySelectorException kse) {
        // The selector's message is appended, and its exception is kept as the cause.
        throw new XMLEncryptionException("Failed to select key. " + kse.getMessage(), kse);
      }
      
      Key key = keySelectorResult_.getKey();
      
      if (key == null) {
        throw new XMLEncryptionException("Failed to select key. KeySelector " +
            "returned no valid key.");
      }
      
      return key;
    }
  }
}
