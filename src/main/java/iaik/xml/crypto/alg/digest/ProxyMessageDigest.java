package iaik.xml.crypto.alg.digest;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.NoSuchAlgorithmRuntimeException;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

/**
 * A <code>MessageDigest</code> implementation that delegates to an arbitrary 
 * <code>Provider</code> implementing the underlying digest algorithm.
 * <p>
 * Delegation means that the digest algorithm is actually provided by another {@link java.security.Provider} whose
 * name is specified via the appropriate property.</p>
 * 
 */
public abstract class ProxyMessageDigest extends MessageDigestSpi {
	
	
	/**
	 * Null until the delegate is created; every engine method checks it first, so instantiation
	 * can be deferred to first use.
	 */
	protected MessageDigest digest_;
	
	
	/**
   * Constructs an instance of this class.
   * 
   * @throws NoSuchAlgorithmException only legacy
   * @throws NoSuchProviderException only legacy
   */
  protected ProxyMessageDigest() throws NoSuchAlgorithmException, NoSuchProviderException {
    super();
		// When late instantiation is off, a missing algorithm or provider surfaces here as a
		// checked exception; otherwise it surfaces later as a runtime exception.
		if (!XSecProvider.lateAlgorithmProxyInstantiation()) {
			// instantiate the delegate right away
			getInstanceUncaught(null);
		}
  }
  
  
	/**
	 * Prefers the delegation provider chosen for the purpose; if none is configured, the first
	 * registered provider offering the algorithm is used.
	 */
	protected void getInstanceUncaught(XSecProvider.Purpose purpose) throws NoSuchAlgorithmException, NoSuchProviderException {
		String name = getMessageDigestName();
		Provider delegationProvider = XSecProvider.getDelegationProvider("MessageDigest." + name, purpose);
		if (delegationProvider != null) {
			try {
        // Looks up by Provider object; a NoSuchMethodError from a runtime lacking this overload
        // falls back to lookup by provider name.
        digest_ = MessageDigest.getInstance(name, delegationProvider);
      }
      catch (NoSuchMethodError evt) {
        // fall back to lookup by provider name
        digest_ = MessageDigest.getInstance(name, delegationProvider.getName());
      }
		}
		
		// Reached only when no delegation provider is configured, since a failed lookup above
		// throws instead of leaving the field null.
		if (digest_ == null) {
			// no delegation provider, use fallback
			digest_ = MessageDigest.getInstance(name);
		}
	}
	
	
	/**
	 * Runtime wrapper for engine methods, which cannot declare the checked lookup exceptions; does
	 * nothing once a delegate exists.
	 */
	protected void getInstance(XSecProvider.Purpose purpose) {
		if (digest_ != null) {
			// instantiated, already.
			return;
		}
		try {
      getInstanceUncaught(purpose);
		}
		catch (final NoSuchProviderException evt) {
			// Both checked failures map to the same runtime exception, keeping the original as its
			// cause.
			throw new NoSuchAlgorithmRuntimeException("Delegation provider not registered, any more.", evt);
		}
		catch (final NoSuchAlgorithmException evt) {
      throw new NoSuchAlgorithmRuntimeException("Delegation provider not registered, any more.", evt);
		}
    
	}
	
	
	
  /**
   * Standard algorithm name passed to MessageDigest.getInstance, also forming the "MessageDigest."
   * property key.
   */
  protected abstract String getMessageDigestName();
	

  /**
   * Engine methods pass a null purpose, so lazy creation uses the default delegation choice.
   */
  protected void engineReset() {
		if (digest_ == null)
			getInstance(null);
		
    digest_.reset();
	}


  protected byte[] engineDigest() {
  	if (digest_ == null)
  		getInstance(null);
  	
    return digest_.digest();
	}


  protected void engineUpdate(byte input) {
  	if (digest_ == null)
  		getInstance(null);
  	
    digest_.update(input);
	}


  protected void engineUpdate(byte[] input, int offset, int length) {
  	if (digest_ == null)
  		getInstance(null);
  	
    digest_.update(input, offset, length);
	}


  protected void engineUpdate(ByteBuffer buffer) {
  	if (digest_ == null)
  		getInstance(null);
  	
    digest_.update(buffer);
	}


  /**
   * Writes the digest into buf at offset; fails with DigestException when len is smaller than the
   * digest length.
   */
  protected int engineDigest(byte[] buf, int offset, int len) throws DigestException {
  	if (digest_ == null)
  		getInstance(null);
  	
    return digest_.digest(buf, offset, len);
	}


  protected int engineGetDigestLength() {
  	if (digest_ == null)
  		getInstance(null);
  	
    return digest_.getDigestLength();
	}
  
}
