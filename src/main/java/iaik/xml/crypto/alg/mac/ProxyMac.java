package iaik.xml.crypto.alg.mac;

import iaik.xml.crypto.XSecProvider;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

/**
 * Base class for all wrappers for MAC algorithms.
 * 
 */
public abstract class ProxyMac extends MacSpi {

	/**
	 * This stays null until a lookup succeeds; every engine method except engineInit requires it
	 * to be set.
	 */
	Mac mac;

	/**
	 * Creates an instance of @see ProxyMac. Unless late algorithm proxy
	 * instantiation is configured, this will verify the availability
	 * of the underlying MAC algorithm.
	 * 
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	protected ProxyMac() throws NoSuchAlgorithmException,
			NoSuchProviderException {
		// Looking up the Mac early makes construction fail at once when no provider supplies the
		// algorithm.
		if (!XSecProvider.lateAlgorithmProxyInstantiation())
			// check availability of algorithm (according to provider
			// installation sequence)
			getInstanceUncaught(null);
	}

	/**
	 * Tries to obtain an actual instance of the underlying algorithm.
	 * Recommended provider, configured for the specified purpose, is used
	 * first. "Standard" algorithm delegation is used next.
	 * 
	 * @param purpose
	 *            describes the purpose a delegation provider is used for. When
	 *            <code>null</code> any delegation provider is accepted.
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchProviderException
	 */
	protected void getInstanceUncaught(XSecProvider.Purpose purpose)
			throws NoSuchAlgorithmException, NoSuchProviderException {
		String macName = getMacName();

		// The provider is looked up under the JCA service key "Mac.<name>"; a null purpose accepts
		// any delegation provider.
		Provider p = XSecProvider.getDelegationProvider("Mac." + macName,
				purpose);
		if (p != null) {
			try {
				// NoSuchMethodError is caught so that the lookup falls back to the provider's name
				// when the Provider overload of Mac.getInstance is not available at runtime.
				mac = Mac.getInstance(macName, p);
			} catch (NoSuchMethodError e) {
				// fall back to lookup by provider name
				mac = Mac.getInstance(macName, p.getName());
			}
		}

		// When there is no delegation provider, normal JCA provider order picks the
		// implementation.
		if (mac == null) {
			// nothing helps, just try to get it any way
			mac = Mac.getInstance(macName);
		}
	}

	/**
	 * Makes sure an actual instance of the underlying algorithm is available.
	 * Specified Provider purpose is used. May be <code>null</code> for any
	 * provider.
	 */
	protected void getInstance(XSecProvider.Purpose purpose) {
		// An existing instance is kept, so a purpose passed later has no effect.
		if (mac != null)
			// already set
			return;

		try {
			getInstanceUncaught(purpose);
		} catch (final NoSuchProviderException e) {
			// The checked exceptions are wrapped in unchecked ones because engineInit cannot
			// declare them; getCause exposes the original exception.
			throw new RuntimeException("Delegation provider not registered, any more.") {

				public Throwable getCause() {
					return e;
				}
			};
		} catch (final NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage()) {

				public Throwable getCause() {
					return e;
				}
			};
		}
	}

	/**
	 * 
	 * @return the name of the MAC algorithm this class wraps.
	 */
	protected abstract String getMacName();

	/**
	 * Initializes this MacSpi object with the given key and algorithm parameter
	 * specification.
	 */
	protected void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// With late instantiation, the first init is where the provider is chosen.
		if (mac == null)
			getInstance(null);			  // auto-select according to recommendation
		// Invalid keys or parameters surface here, from the wrapped Mac.
		mac.init(key, params);
	}

	protected int engineGetMacLength() {
		// This reports the length of the wrapped Mac; HMACProxyMac reports its truncated length.
		if (mac == null)
			throw new IllegalStateException("Mac not initialized");

		return mac.getMacLength();
	}

	protected void engineUpdate(byte input) {
		if (mac == null)
			throw new IllegalStateException("Mac not initialized");

		mac.update(input);
	}

	protected void engineUpdate(byte[] input, int offset, int len) {
		if (mac == null)
			throw new IllegalStateException("Mac not initialized");

		mac.update(input, offset, len);
	}

	protected void engineUpdate(ByteBuffer input) {
		if (mac == null)
			throw new IllegalStateException("Mac not initialized");

		mac.update(input);
	}

	protected byte[] engineDoFinal() {
		if (mac == null)
			throw new IllegalStateException("Mac not initialized");

		return mac.doFinal();
	}

	protected void engineReset() {
		if (mac == null)
			throw new IllegalStateException("Mac not initialized");

		mac.reset();
	}

}
