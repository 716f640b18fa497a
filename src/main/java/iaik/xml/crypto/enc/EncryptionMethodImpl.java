package iaik.xml.crypto.enc;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.NoSuchAlgorithmWithCauseException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.AlgorithmMethodImpl;
import iaik.xml.crypto.utils.Nodes;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of {@link javax.xml.crypto.enc.EncryptionMethod}.
 * 
 */
public class EncryptionMethodImpl extends AlgorithmMethodImpl implements EncryptionMethod {

  /**
   * Cipher instance for encryption and decryption operations.
   */
  protected Cipher cipher_;
  
  /**
   * Keysize structure.
   */
  protected KeySizeImpl keySize_;
  
  /**
   * Constructing a new <i>XMLEncryption</i> conform algorithm instance with the 
   * provided parameters.
   * 
   * @param algorithm the algorithm URI identifying the method.
   * @param keySize the key size for this encryption method, if <code>null</code>,
   *          no key size will be associated with this encryption method.
   * @param parameters the parameters of the method, may be <code> null</code>.
   * 
   * @throws NoSuchAlgorithmException if no implementation of the algorithm is
   *          available.
   * @throws InvalidAlgorithmParameterException if the parameters are invalid for the specified
   *          algorithm.
   */
  public EncryptionMethodImpl(String algorithm, Integer keySize, 
      EncryptionMethodParameterSpec parameters) 
    throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    
    // When a key size is given it is wrapped as a KeySize child. When late algorithm instantiation
    // is off, the cipher is looked up now so that an unsupported algorithm fails here rather than
    // at first use.
    super(algorithm, parameters);
    
    if (keySize != null) {
      keySize_ = new KeySizeImpl(keySize.intValue());
    }
    
    if (!XSecProvider.lateAlgorithmInstantiation()) {
      getAlgorithmInstanceUncaught(null);
    }
  }
  
  /**
   * Constructing a new <i>XMLEncryption</i> conform algorithm instance by 
   * unmarshalling the {@link Node} <code>node</code>.
   * 
   * @param context the {@link DOMCryptoContext} to be use for unmarshalling,
   *          must not be <code>null</code>.
   * 
   * @param node the {@link Node} to unmarshall.
   * 
   * @throws MarshalException 
   *   <ul>
   *   <li>if no algorithm is provided by the unmarshalled {@link Node} 
   *       <code>node</code>.</li>
   *   <li>if the algorithm is not supported by the current security provider
   *       configuration.</li>
   *   </ul>
   */
  public EncryptionMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    
    // The context is checked only after super(node), because the call to super must come first.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    
    unmarshal(context);
    
    // An EncryptionMethod without an Algorithm attribute is rejected as incomplete.
    if (algorithm_ == null) {
      throw new MarshalException("The content of element '" + node.getLocalName() + 
          "' is not complete.");
    }
    
    if (!XSecProvider.lateAlgorithmInstantiation()) {
      try {
        // check algorithm instance availability
        getAlgorithmInstanceUncaught(null);
      } catch (NoSuchAlgorithmException nsae) {
        throw new MarshalException(nsae);
      }
    }
  }

  protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException {
    // The algorithm URI is URL-encoded and used as the Cipher transformation name. The same
    // encoded form is used to look up a delegation provider under the key "Cipher." plus the URI.
    String algorithmURI = URLEncoder.encode(algorithm_.toString());
    // query for delegation provider for this algorithm
    Provider delegationProvider = 
      XSecProvider.getDelegationProvider("Cipher." + algorithmURI, purpose);
    
    try {
      
      if (delegationProvider != null) {
        try {
          // If the Provider-object overload is not available at runtime, the lookup falls back to
          // the provider's name. This only works while that provider is still registered.
          cipher_ = Cipher.getInstance(algorithmURI, delegationProvider);
        } catch (java.lang.NoSuchMethodError nsme) {
          try {
            cipher_ = Cipher.getInstance(algorithmURI, delegationProvider.getName());
          } catch (NoSuchProviderException e) {
            throw new NoSuchAlgorithmWithCauseException("Delegation provider not " +
                "registered, any more.", e);
          }
        }
      } 
      
      // This is reached when there is no delegation provider, so any installed provider may be
      // chosen.
      if (cipher_ == null) {
        // no delegation provider specified, use the default lookup
        cipher_ = Cipher.getInstance(algorithmURI);
      }
    } catch (NoSuchPaddingException nspe) {
      throw new NoSuchAlgorithmWithCauseException("No such padding.", nspe); 
    }
    
    super.getParamInstanceUncaught(purpose);
    // Parameters are converted to an EncryptionMethodParameterSpec here so that every init call
    // below can pass spec_. When there are no parameters, spec_ keeps its previous value.
    if (params_ != null) {
      try {
        spec_ = params_.getParameterSpec(getParameterSpecClass());
      } catch (InvalidParameterSpecException ipse) {
        throw new NoSuchAlgorithmWithCauseException("Invalid parameter spec.", ipse);
      }
    }
  }
  
  public String getLocalName() {
    return "EncryptionMethod";
  }
  
  public String getNamespace() {
    return "http://www.w3.org/2001/04/xmlenc#";
  }
  
  public Integer getKeySize() {
    // A new Integer is returned each time; the result is null when no KeySize was set.
    return keySize_ != null ? new Integer(keySize_.getKeySize()) : null;
  }

  protected void unmarshalStructures(NodeList children, DOMCryptoContext context) throws MarshalException {
    List rest = new ArrayList();
    // KeySize children in the xmlenc namespace are handled here. All other nodes are passed on to
    // the superclass in their original order.
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if (child.getNodeType() == Node.ELEMENT_NODE && "KeySize".equals(child.getLocalName()) &&
          "http://www.w3.org/2001/04/xmlenc#".equals(child.getNamespaceURI())) 
      {
        DOMStructure newChildStructure = getInstance(child, context);
        
        if (newChildStructure != null) {
          putChildStructure(newChildStructure);
        }
      } else {
        rest.add(child);
      }
    }
    
    super.unmarshalStructures(Nodes.nodeList(rest), context);
  }
  
  protected List getChildStructures() {
    // KeySize is placed before the superclass children so that it is marshalled first.
    List list = new ArrayList();
    if (keySize_ != null) {
      list.add(keySize_);
    }
    
    list.addAll(super.getChildStructures());
    return list;
  }
  
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    if (childStructure instanceof KeySizeImpl) {
      keySize_ = (KeySizeImpl) childStructure;
    }
  }

  /**
   * Returns the wrapped key.
   * 
   * @param kek the key that shall be used to wrap <code>key</code>.
   * 
   * @param key the key to wrap.
   * 
   * @return the wrapped key.
   * 
   * @throws XMLEncryptionException if the cipher fails to wrap the key.
   */
  public byte[] wrapKey(Key kek, Key key) throws XMLEncryptionException {
    // The cipher is created on first use with the purpose of this call, which covers the case
    // where late instantiation skipped it in the constructor.
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLEncryptionException(e);
      }
    }
    
    try {
      // The shared cipher is re-initialised on every call, so one instance must not serve two
      // operations at once. Each call resets any stream created earlier.
      cipher_.init(Cipher.WRAP_MODE, kek, spec_);
      return cipher_.wrap(key);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);
    } catch (IllegalStateException e) {
      throw new XMLEncryptionException(e);
    } catch (IllegalBlockSizeException e) {
      throw new XMLEncryptionException(e);
    }
  }

  /**
   * Returns the unwrapped key.
   * 
   * @param kek the key used to unwrap <code>encryptedKey</code>.
   * 
   * @param encryptedKey the wrapped key.
   * 
   * @param algorithm the algorithm of the wrapped key.
   * 
   * @param keyType the type of the wrapped key.
   * 
   * @return the unwrapped key.
   * 
   * @throws XMLEncryptionException if unwrapping fails.
   */
  public Key unwrapKey(Key kek, byte[] encryptedKey, String algorithm, int keyType)
      throws XMLEncryptionException 
  {
    // The cipher is created on first use with the decrypt purpose.
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.DECRYPT);
      } catch (java.security.NoSuchAlgorithmException nsae) {
        throw new XMLEncryptionException(nsae);
      }
    }
    
    try {
      cipher_.init(Cipher.UNWRAP_MODE, kek, spec_);
      return cipher_.unwrap(encryptedKey, algorithm, keyType);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);
    } catch (IllegalStateException e) {
      throw new XMLEncryptionException(e);
    } catch (NoSuchAlgorithmException e) {
      throw new XMLEncryptionException(e);
    }
  }

  /**
   * Returns a stream decrypting <code>encrypted</code>.
   * 
   * @param key the key to use in decryption.
   * 
   * @param encrypted the data to decrypt.
   * 
   * @return the decrypted data.
   * 
   * @throws XMLEncryptionException if decryption fails.
   */
  public InputStream decrypt(Key key, InputStream encrypted) throws XMLEncryptionException {
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.DECRYPT);
      } catch (NoSuchAlgorithmException nsae) {
        throw new XMLEncryptionException(nsae);
      }
    }
    
    try {
      // The cipher is initialised once, and the stream then decrypts as it is read. Padding errors
      // appear only when the stream is read, not here.
      cipher_.init(Cipher.DECRYPT_MODE, key, spec_);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);
    }
    
    return new CipherInputStream(encrypted, cipher_);
  }
  
  /**
   * Returns a stream encrypting <code>data</code>.
   * 
   * @param key the key to use in encryption.
   * 
   * @param data the data to encrypt.
   * 
   * @return the encrypted data.
   * 
   * @throws XMLEncryptionException if encryption fails.
   */
  public InputStream encrypt(Key key, InputStream data) throws XMLEncryptionException {
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
      } catch (NoSuchAlgorithmException nsae) {
        throw new XMLEncryptionException(nsae);
      }
    }
    
    try {
      cipher_.init(Cipher.ENCRYPT_MODE, key, spec_);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);
    }
    
    // Encryption is done lazily as the returned stream is read. Padding is applied when the source
    // stream ends.
    return new CipherInputStream(data, cipher_);
  }

  /**
   * Returns a stream that encrypts what is written to it and passes the result
   * to <code>data</code>.
   * 
   * @param key the key to use in encryption.
   * 
   * @param data the stream receiving the encrypted data.
   * 
   * @return the encrypting stream.
   * 
   * @throws XMLEncryptionException if encryption fails.
   */
  public OutputStream encrypt(Key key, OutputStream data) throws XMLEncryptionException {
    if (cipher_ == null) {
      try {
        getAlgorithmInstance(XSecProvider.Purpose.CipherPurpose.ENCRYPT);
      } catch (NoSuchAlgorithmException nsae) {
        throw new XMLEncryptionException(nsae);
      }
    }
    
    try {
      cipher_.init(Cipher.ENCRYPT_MODE, key, spec_);
    } catch (InvalidKeyException e) {
      throw new XMLEncryptionException(e);
    } catch (InvalidAlgorithmParameterException e) {
      throw new XMLEncryptionException(e);
    }
    
    // The final cipher block is written only when the returned stream is closed.
    return new CipherOutputStream(data, cipher_);
  }
  
  /**
   * This cache is filled without synchronisation. A race between threads only repeats the same
   * Class.forName lookup.
   */
  static Class parameterSpecClass;
  
  protected Class getParameterSpecClass() {
    if (parameterSpecClass == null) {
      parameterSpecClass = classForName("javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec");
    }
    
    return parameterSpecClass;
  }
  
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (java.lang.ClassNotFoundException cnfe) {
      // A missing API class is turned into NoClassDefFoundError, so the failure is unchecked.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
