package iaik.xml.crypto.alg.keyfactory;

import iaik.xml.crypto.XSecProvider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * A <code>KeyFactory</code> implementation that delegates to an arbitrary
 * <code>Provider</code> implementing the underlying key factory algorithm.
 * <p>
 * Delegation means that the key factory is actually provided by another {@link java.security.Provider} whose
 * name is specified via the appropriate property.</p>
 * 
 */
public abstract class ProxyKeyFactory extends KeyFactorySpi {
  
  
  /**
   * The key factory used for delegation.
   */
  protected KeyFactory keyfac_;
  
  
  /**
   * Constructs an instance of this class.
   * 
   * @throws NoSuchAlgorithmException only legacy
   * @throws NoSuchProviderException only legacy
   */
  public ProxyKeyFactory() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
    // When late instantiation is off, lookup failures propagate from the constructor as checked
    // exceptions; otherwise they appear on first use as runtime exceptions.
    if (!XSecProvider.lateAlgorithmProxyInstantiation()) {
      // instantiate the delegate right away
      getInstanceUncaught(null);
    }
  }
  
  
  /**
   * Instantiates the key factory used for delegation.
   * 
   * @param purpose the purpose used to select the delegation provider
   * @throws NoSuchAlgorithmException 
   * @throws NoSuchProviderException 
   */
  protected void getInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException, NoSuchProviderException {
    String name = getKeyFactoryName();
    // The delegation key is "KeyFactory." plus the algorithm name, for example "KeyFactory.RSA".
    Provider delegationProvider = XSecProvider.getDelegationProvider("KeyFactory." + name, purpose);
    if (delegationProvider != null) {
      try {
        // Lookup by Provider object; a NoSuchMethodError from a runtime without this overload
        // falls back to lookup by the provider's registered name, which can then fail with
        // NoSuchProviderException.
        keyfac_ = KeyFactory.getInstance(name, delegationProvider);
      }
      catch (NoSuchMethodError evt) {
        // fall back to lookup by provider name
        keyfac_ = KeyFactory.getInstance(name, delegationProvider.getName());
      }
    }
    
    // Reached only without a configured delegation provider, because a failed lookup above throws
    // rather than leaving the field null.
    if (keyfac_ == null) {
      // no delegation provider, use fallback
      keyfac_ = KeyFactory.getInstance(name);
    }
  }
  
  
  /**
   * Engine methods cannot declare the checked lookup exceptions, so failures are rethrown
   * unchecked; returns at once if a delegate already exists.
   */
  protected void getInstance(XSecProvider.Purpose purpose) {
    if (keyfac_ != null) {
      // instantiated, already.
      return;
    }
    try {
      getInstanceUncaught(purpose);
    }
    catch (final NoSuchProviderException evt) {
      // Anonymous subclass overrides getCause so the checked exception stays reachable from the
      // runtime wrapper.
      throw new RuntimeException("Delegation provider not registered, any more.") {
        public Throwable getCause() {
          return evt;
        }
      };
    }
    catch (final NoSuchAlgorithmException evt) {
      // Reuses the algorithm failure's message, unlike the provider case, which uses a fixed
      // message.
      throw new RuntimeException(evt.getMessage()) {
        public Throwable getCause() {
          return evt;
        }
      };
    }
  }
  
  
  
  /**
   * Standard algorithm name passed to KeyFactory.getInstance and appended to the "KeyFactory."
   * delegation key.
   */
  protected abstract String getKeyFactoryName();
  
  
  /**
   * Every engine method creates the delegate lazily with a null purpose before forwarding the call
   * unchanged.
   */
  protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
    if (keyfac_ == null) {
      getInstance(null);
    }
    return keyfac_.generatePublic(keySpec);
  }
  
  
  protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
    if (keyfac_ == null) {
      getInstance(null);
    }
    return keyfac_.generatePrivate(keySpec);
  }
  
  
  /**
   * Exceptions from the delegate, such as an unsupported spec class, pass through to the caller.
   */
  protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
    if (keyfac_ == null) {
      getInstance(null);
    }
    return keyfac_.getKeySpec(key, keySpec);
  }
  
  
  protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    if (keyfac_ == null) {
      getInstance(null);
    }
    return keyfac_.translateKey(key);
  }
  
}
