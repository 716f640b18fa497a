/*
 * Models an XML Encryption EncryptedKey: an encrypted type that carries a key, with an optional
 * ReferenceList, CarriedKeyName and Recipient attribute. Marshalling and unmarshalling reuse the
 * superclass and add these extras through the child-structure and attribute hooks. decryptKey
 * turns the cipher data back into a Key. encrypt either wraps or encrypts a ToBeEncryptedKey and
 * stores the result as cipher text. Both methods choose between wrapping and plain encryption by
 * checking the algorithm URI for "kw-" or "rsa-".
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class EncryptedKeyImpl extends EncryptedTypeImpl implements EncryptedKey {

  /**
   * Each of these optional children is null when absent and is then neither marshalled nor
   * returned.
   */
  protected ReferenceListImpl referenceList_;

  protected CarriedKeyNameImpl carriedKeyName_;

  protected String recipient_;

  protected String keyAlgorithm_;

  /**
   * Unmarshalling constructor. If cipherData_ is still null afterwards, the element is treated as
   * incomplete.
   */
  public EncryptedKeyImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    unmarshal(context);
    if (cipherData_ == null) { // unmarshalling was unsuccessful
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  public EncryptedKeyImpl(
      ToBeEncryptedKey toBeEncryptedKey,
      EncryptionMethodImpl encryptionMethod,
      KeyInfoImpl keyInfo,
      EncryptionProperties properties,
      List references,
      String id,
      String carriedKeyName,
      String recipient,
      CipherReferenceImpl cipherReference) {
    super(toBeEncryptedKey, encryptionMethod, keyInfo, properties, id, cipherReference);    
    // An empty list is treated like null, so no empty ReferenceList is marshalled and
    // getReferenceList returns the empty list.
    if (references != null && !references.isEmpty()) {
      referenceList_ = new ReferenceListImpl(references);
    }
    if (carriedKeyName != null) {
      carriedKeyName_ = new CarriedKeyNameImpl(carriedKeyName);
    }
    recipient_ = recipient;
  }
  
  public String getLocalName() {
    return "EncryptedKey";
  }

  public List getReferenceList() {
    return (referenceList_ != null) ? referenceList_.getReferences() : Collections.EMPTY_LIST;
  }

  public String getCarriedKeyName() {
    return (carriedKeyName_ != null) ? carriedKeyName_.getName() : null;
  }

  public String getRecipient() {
    return recipient_;
  }

  /**
   * The extra children are appended after the superclass's children, in the order ReferenceList,
   * then CarriedKeyName.
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();
    if (referenceList_ != null) {
      childStructures.add(referenceList_);
    }
    if (carriedKeyName_ != null) {
      childStructures.add(carriedKeyName_);
    }
    return childStructures;
  }

  protected void marshalAttributes(DOMCryptoContext context, Element localRoot) throws MarshalException {
    super.marshalAttributes(context, localRoot);
    // attributes
    Document ownerDocument = DOMUtils.getOwnerDocument(localRoot);
    if (recipient_ != null) {
      // The attribute is created in no namespace, which matches the null-namespace lookup in
      // unmarshalAttributes.
      Attr a = ownerDocument.createAttributeNS("", "Recipient");
      a.setValue(recipient_);
      localRoot.setAttributeNodeNS(a);
    }
  }

  /**
   * The superclass handles the child first. Only these two kinds are then kept here.
   */
  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    if (child instanceof ReferenceListImpl) {  
      referenceList_ = (ReferenceListImpl) child;
      return;
    } else if (child instanceof CarriedKeyNameImpl) {
      carriedKeyName_ = (CarriedKeyNameImpl) child;
      return;
    } 
  }

  protected void unmarshalAttributes(NamedNodeMap element, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(element, context);
    // unmarshal Recipient attribute
    Attr recipientAttr = (Attr) element.getNamedItemNS(null, "Recipient");
    if (recipientAttr != null) {
      recipient_ = recipientAttr.getValue();
    }
  }

  /**
   * keyAlgorithm_ comes from the caller's method and names the returned key. Example:
   * "...xmlenc#kw-aes128" contains "kw-", so the cipher bytes are unwrapped.
   * "...xmlenc#aes128-cbc" contains neither substring, so the bytes are decrypted and used as raw
   * SecretKeySpec material.
   */
  public Key decryptKey(XMLDecryptContext context, AlgorithmMethod encryptionMethod) throws XMLEncryptionException {
    keyAlgorithm_ = encryptionMethod.getAlgorithm();

    Key key = selectKey(context, false); 

    // get cipher data and decrypt
    InputStream csIn = cipherData_.getCipherData(context);
    if (encryptionMethod_.getAlgorithm().indexOf("kw-") != -1 || encryptionMethod_.getAlgorithm().indexOf("rsa-") != -1) {
      ByteArrayOutputStream keyDataOS = new ByteArrayOutputStream();
      // copy csIn to baos
      try {
        byte[] buffer = new byte[256];
        int len = 0;
        while ((len = csIn.read(buffer)) != -1) {
          keyDataOS.write(buffer, 0, len);
        }
        keyDataOS.flush();
      } catch (IOException e) {
        throw new XMLEncryptionException("Failed to decrypt. " + e.getMessage(),e);
      }
      // Cipher.SECRET_KEY tells the unwrap step that the wrapped key is a secret key.
      return encryptionMethod_.unwrapKey(key, keyDataOS.toByteArray(), keyAlgorithm_, Cipher.SECRET_KEY);
    } else { // decrypt
      InputStream keyData = encryptionMethod_.decrypt(key, csIn);
      ByteArrayOutputStream keyDataOS = new ByteArrayOutputStream();
      // copy the decrypted key data to baos
      try {
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = keyData.read(buffer)) != -1) {
          keyDataOS.write(buffer, 0, len);
        }
        keyDataOS.flush();
      } catch (IOException e) {
        throw new XMLEncryptionException("Failed to decrypt. " + e.getMessage(),e);
      }
      return new SecretKeySpec(keyDataOS.toByteArray(), keyAlgorithm_);
    }
  }

  /**
   * Needs a DOM context and a ToBeEncryptedKey. The cipher text is stored, and the element is
   * inserted only if the context gives a parent.
   */
  public void encrypt(XMLEncryptContext context) throws XMLEncryptionException, MarshalException {
    
    if (!(context instanceof DOMEncryptContext)) {
      throw new XMLEncryptionException("The DOM marshaling mechanism is supported only.");
    }

    DOMEncryptContext dcontext = (DOMEncryptContext) context;

    if (tbe_ == null) {
      throw new XMLEncryptionException("Cannot encrypt an unmarshaled EncryptedKey.");
    }
    if (!(tbe_ instanceof ToBeEncryptedKey)) {
      throw new XMLEncryptionException("Failed to encrypt. " +
          "ToBeEncrypted type '" + tbe_ + "' is not supported by EncryptedKey.");
    }

    // select key
    Key key = selectKey(context, true);

    byte[] keyData = null;
    Key secretKey = ((ToBeEncryptedKey) tbe_).getKey();
    // Same substring rule as decryptKey. Without wrapping, the key's encoded bytes are encrypted
    // like ordinary data.
    if (encryptionMethod_.getAlgorithm().indexOf("kw-") != -1 || encryptionMethod_.getAlgorithm().indexOf("rsa-") != -1) {
      // wrap
      keyData = encryptionMethod_.wrapKey(key, secretKey);
    } else {
      ByteArrayInputStream is = new ByteArrayInputStream(secretKey.getEncoded());
      InputStream encryptedDataStream = encryptionMethod_.encrypt(key,is);

      ByteArrayOutputStream  out = new ByteArrayOutputStream();
      try {
        byte[] buffer = new byte[256];
        int len = 0;
        while ((len = encryptedDataStream.read(buffer)) != -1) {
          out.write(buffer, 0, len);
        }
        out.flush();
      } catch (IOException e) {
        throw new XMLEncryptionException("Failed to encrypt. " + e.getMessage(),e);
      }
      keyData = out.toByteArray();
    }
    cipherData_.setCipherText(keyData);

    // The context's next sibling is passed, so the insertion point is respected.
    if (dcontext.getParent() != null) {
      // automatically marshal and insert EncryptedKey
      marshal(dcontext, dcontext.getParent(), dcontext.getNextSibling());
    }
  }
}
