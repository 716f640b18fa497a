/*
 * Models an XML Encryption AgreementMethod element and derives a key-encryption key from it. An
 * instance is either parsed from DOM or built from an algorithm URI, an optional nonce, originator
 * and recipient key infos and a parameter spec. When parsing, unmarshalStructures claims the
 * KA-Nonce, OriginatorKeyInfo and RecipientKeyInfo children and putChildStructure files each
 * parsed child into its field. getChildStructures lists the same fields back, in order.
 * setPrivateKey must be called before generateSecretKey, which runs DH or ECDH with a given public
 * key and stretches the agreed secret by counter-based hashing.
 */
package iaik.xml.crypto.enc.keyinfo;

import iaik.xml.crypto.EccProviderAdapter;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.AlgorithmMethodImpl;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.enc.spec.DHKeyAgreementParameterSpec;
import iaik.xml.crypto.utils.Nodes;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.spec.AgreementMethodParameterSpec;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AgreementMethodImpl extends AlgorithmMethodImpl 
	implements AgreementMethod 
{ 
	
	/**
	 * Null unless set by the constructor or by a parsed KeyInfo child whose local name is
	 * OriginatorKeyInfo in the xmlenc namespace.
	 */
	protected KeyInfoImpl originiatorKeyInfo_;
	protected KeyInfoImpl recipientKeyInfo_;
	/**
	 * Null when no nonce was given or parsed; getKANonce then returns null and the key derivation
	 * leaves the nonce out of each hash round.
	 */
	protected KANonceImpl kaNonce_;
	/**
	 * Chooses the hash used in generateSecretKey, which falls back to SHA-1 when this is null.
	 */
	protected DigestMethodImpl digestMethod_;
	/**
	 * Set only through setPrivateKey and absent from getChildStructures, so it is never
	 * marshalled.
	 */
	private PrivateKey privateKey_;
	

	public AgreementMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);
		if (context == null) {
			throw new NullPointerException(
				"Argument 'context' must not be null");
		}
		// Fills algorithm_ and the child fields; it must run before the completeness check that
		// follows.
		unmarshal(context);

		// check content completeness
		if (algorithm_ == null) {
			throw new MarshalException(new StringBuffer()
				.append("The content of element '")
				.append(node)
				.append("' is not complete.")
				.toString());
		}

		try {
			// Resolves the algorithm and its parameters with no purpose, so an unknown algorithm
			// rejects the element at parse time as a MarshalException.
			getAlgorithmInstanceUncaught( null);
		} catch (NoSuchAlgorithmException nsae) {
			throw new MarshalException(nsae);		
		}	    
	}
	
	/**
	 * Creates an agreement method with the specified algorithm, nonce,
	 * originator and recipient key infos and parameters.
	 */
	public AgreementMethodImpl(
		String algorithm,
		byte[] nonce,
		KeyInfoImpl originiatorKeyInfo,
		KeyInfoImpl recipientKeyInfo,
		AgreementMethodParameterSpec params)
		throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		super(algorithm, params);
		originiatorKeyInfo_ = originiatorKeyInfo;
		if(originiatorKeyInfo_ != null) {
			// Renaming makes the key info marshal under the name putChildStructure looks for, so a
			// marshalled element parses back into the same field.
			originiatorKeyInfo_.setLocalname("OriginatorKeyInfo");
			originiatorKeyInfo_.setNamsepace("http://www.w3.org/2001/04/xmlenc#");
		}
		recipientKeyInfo_ = recipientKeyInfo;
		if(recipientKeyInfo_ != null) {
			recipientKeyInfo_.setLocalname("RecipientKeyInfo");
			recipientKeyInfo_.setNamsepace("http://www.w3.org/2001/04/xmlenc#");
		}
		if(nonce != null)
			this.kaNonce_ = new KANonceImpl(nonce);
		// Only a DHKeyAgreementParameterSpec supplies a digest method; with any other spec or
		// none, digestMethod_ stays null and SHA-1 is used.
		if (params != null && (params instanceof DHKeyAgreementParameterSpec)){
			DHKeyAgreementParameterSpec dhKeyAgreementParams = (DHKeyAgreementParameterSpec) params;
			digestMethod_ = (DigestMethodImpl) dhKeyAgreementParams.getDigestMethod();
		}
	}
	

	protected void getAlgorithmInstanceUncaught(XSecProvider.Purpose usage)
		throws NoSuchAlgorithmException {
		// After the superclass fills params_, converts them to an AgreementMethodParameterSpec. An
		// InvalidParameterSpecException is wrapped in an anonymous NoSuchAlgorithmException that
		// exposes it through getCause, since this method may only throw NoSuchAlgorithmException.
		super.getParamInstanceUncaught(usage);
		if (params_ != null) {
			try {
				spec_ =
				params_.getParameterSpec(getParameterSpecClass());
			}
			catch (final InvalidParameterSpecException e) {
				throw new NoSuchAlgorithmException() {
					private final InvalidParameterSpecException cause = e;
					public Throwable getCause() { return cause; }
				};
			}
		}
	}

	public String getLocalName() {
		return "AgreementMethod";
	}
	
	public byte[] getKANonce() {
		return (this.kaNonce_ != null) ? this.kaNonce_.getValue() : null;
	}

	public XMLStructure getOriginatorKeyInfo() {
		return this.originiatorKeyInfo_;
	}

	public XMLStructure getRecipientKeyInfo() {
		return this.recipientKeyInfo_;
	}

	public String getNamespace() {
		return "http://www.w3.org/2001/04/xmlenc#";
	}

	protected void unmarshalStructures(
		NodeList childNodes,
		DOMCryptoContext context)
		throws MarshalException {
		List otherNodes = new ArrayList();
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node curNode = childNodes.item(i);
			DOMStructure childStructure = null;
			// Only these three xmlenc elements are built here; every other node, text nodes
			// included, is collected for the superclass.
			if ((curNode.getNodeType() == Node.ELEMENT_NODE
				&& "KA-Nonce".equals(curNode.getLocalName())
				&& "http://www.w3.org/2001/04/xmlenc#".equals(curNode.getNamespaceURI()))
				|| (curNode.getNodeType() == Node.ELEMENT_NODE
					&& "OriginatorKeyInfo".equals(curNode.getLocalName())
					&& "http://www.w3.org/2001/04/xmlenc#".equals(curNode.getNamespaceURI()))
				|| (curNode.getNodeType() == Node.ELEMENT_NODE
					&& "RecipientKeyInfo".equals(curNode.getLocalName())
					&& "http://www.w3.org/2001/04/xmlenc#".equals(curNode.getNamespaceURI())))
			{
					childStructure = getInstance(
							curNode, context);
					// When getInstance returns null, the node is neither stored nor passed on to
					// the superclass.
					if (childStructure != null)  putChildStructure(childStructure);
			} else otherNodes.add(curNode);
		}
		// The superclass sees only the nodes this class did not claim.
		super.unmarshalStructures(Nodes.nodeList(otherNodes), context);
	}

	
	protected List getChildStructures() {
		List structs = new ArrayList();
		if (kaNonce_ != null) structs.add(this.kaNonce_);
		if (digestMethod_ != null) structs.add(this.digestMethod_);
		if (originiatorKeyInfo_ != null) structs.add(this.originiatorKeyInfo_);
		if (recipientKeyInfo_ != null) structs.add(this.recipientKeyInfo_);
		
		return structs;
	}
	
	protected void putChildStructure(DOMStructure childStructure)
		throws MarshalException {
		// A KeyInfo named neither OriginatorKeyInfo nor RecipientKeyInfo, and any type not matched
		// here, falls through to the superclass.
		if (childStructure instanceof KANonceImpl)
			this.kaNonce_ = (KANonceImpl) childStructure;
		else if (childStructure instanceof KeyInfoImpl) {
			KeyInfoImpl childKeyInfo = (KeyInfoImpl) childStructure;
			if("OriginatorKeyInfo".equals(childKeyInfo.getLocalName())
				&& "http://www.w3.org/2001/04/xmlenc#".equals(childKeyInfo.getNamespace()))
				this.originiatorKeyInfo_ = childKeyInfo;
			else if("RecipientKeyInfo".equals(childKeyInfo.getLocalName())
				&& "http://www.w3.org/2001/04/xmlenc#".equals(childKeyInfo.getNamespace()))
				this.recipientKeyInfo_ = childKeyInfo;
			else
				super.putChildStructure(childStructure);
		}
		else if (childStructure instanceof DigestMethodImpl)
			this.digestMethod_ = (DigestMethodImpl) childStructure;
		else
			super.putChildStructure(childStructure);
	}
	
	/**
	 * This method generates a secret key from the output of the specified
	 * key exchange algorithm {@link KeyAgreement} by repeatedly hashing the
	 * agreed secret together with a hex counter, the algorithm URI, the
	 * optional KA-Nonce and the key size.
	 */
	@Override
	public SecretKey generateSecretKey(
		EncryptionMethod em, 
		PublicKey pk
	) throws XMLEncryptionException {
		
		SecretKeySpec kek 		= null;
		byte[] agreedSecret		= null;
		
		try{
			
			// Precondition: setPrivateKey must have been called.
			if (privateKey_ == null)
				throw new XMLEncryptionException("KeyAgreement has been " +
						"called without private key!");
			
			// An EC private key selects ECDH and a DHPrivateKey selects DH; for any other key type
			// agreedSecret stays null.
			if(EccProviderAdapter.isEcPrivateKey(privateKey_))
				agreedSecret = 	generateAgreedSecret(privateKey_, pk, "ECDH");
			else if (privateKey_ instanceof DHPrivateKey)
				agreedSecret = 	generateAgreedSecret(privateKey_, pk, "DH");
			
			// Extract kaNonce if any.
			byte[] kaNonce = this.getKANonce();
			
			// Extract algorithm.
			String alg = em.getAlgorithm();
			
			// Extract length.
			Integer len = em.getKeySize();
			
			// An explicit key size on the encryption method wins; otherwise keySizeFor maps the
			// URI, and an unlisted URI throws.
			if (len == null)
				if (AgreementMethodImpl.keySizeFor(alg) != null)
					len = AgreementMethodImpl.keySizeFor(alg);
		    	else
		    		throw new XMLEncryptionException("No keySize found for the provided algorithm: "+alg);
					
			// Each hash round takes, in order, the agreed secret, the counter, the algorithm URI
			// bytes, the nonce if present, and the key size as decimal text, so 128 bits
			// contributes the bytes of "128".
			byte[] 		algorithmID		= alg.getBytes();
			byte[] 		PartyUvalues	= kaNonce;
			byte[] 		PartyVvalues	= len.toString().getBytes();
			byte[] 		kdfCounterTemp	= null;
			
			byte[]		acc = agreedSecret; // The initial input.
			MessageDigest sha = null;
			
			if (digestMethod_ != null)
				sha = MessageDigest.getInstance(digestMethod_.getAlgorithm());
			else
				sha = MessageDigest.getInstance("SHA-1");

		     // m is the key length in bytes. For aes256 with SHA-1, m is 32 and ds is 20. Round
		     // one (counter "01") copies 20 bytes and k_off becomes 20. Round two (counter "02")
		     // copies the 12 bytes still needed, k_off becomes 40, and the loop ends.
		     int ds = sha.getDigestLength();
		     int m  = ((len.intValue())/8);
		     byte[] k = new byte[m]; // Output keying material
		     int k_off = 0; // Start at very beginning.
		     int t = 0; // Counter
		     while (k_off < m){
		    	 // The counter starts at 1 and is written as two uppercase hex digits of its low
		    	 // byte.
		    	 kdfCounterTemp = hexBytes(t + 1); // Counter ... all hex numbers
		    	 sha.update(acc);
		    	 sha.update(kdfCounterTemp);
		    	 sha.update(algorithmID);
		    	 if(PartyUvalues != null)
		    		 sha.update(PartyUvalues);
		    	 sha.update(PartyVvalues);
		         byte[] tmp = sha.digest();
		         // Full digests are copied until fewer than ds bytes remain, then only the
		         // remainder. When m is smaller than ds, the first round already copies just m
		         // bytes.
		         int len2 = (k_off >= m - ds ? m - k_off : ds);
		         System.arraycopy(tmp, 0,k,k_off,len2); // Copy parts together.
		         k_off  += ds;
		         t++;

		     }
		     // Labelled for the JCA cipher the wrap algorithm hands on to (kw-tripledes: DESede).
		     kek = new SecretKeySpec(k, alg.indexOf("tripledes") != -1 ? "DESede" : "AES");
		} 
		catch (NoSuchAlgorithmException e) {
			// Raised when the requested or default digest cannot be instantiated.
			throw new XMLEncryptionException("Digest algorithm of the key derivation not available.", e);
		}
		return kek;
	}
	
	/**
	 * Convenience method for generating an agreed secret.
	 * @param privateKey
	 * @param publicKey
	 * @param algorithm the algorithm on which the {@link KeyAgreement} is to be
	 * based, e.g. "ECDH" or "DH".
	 * @return the agreed secret
	 * @throws XMLEncryptionException 
	 */
	protected byte[] generateAgreedSecret(PrivateKey privateKey,
            PublicKey publicKey, String algorithm) throws XMLEncryptionException {

		KeyAgreement ka 	= null;
		Provider provider 	= null;
		
		try {
			// Prefers a delegation provider registered for "KeyAgreement.<algorithm>".
			provider = XSecProvider.getDelegationProvider(
					KeyAgreement.class.getSimpleName()+"."+algorithm, null);
			if (provider != null) {
				try {
					ka = KeyAgreement.getInstance(algorithm, provider);
				}
				catch (NoSuchMethodError e) {
					try {
						ka = KeyAgreement.getInstance(algorithm, provider.getName());
					}
					catch (final NoSuchProviderException e2) {
						throw new NoSuchAlgorithmException(
							KeyAgreement.class.getSimpleName() + 
							"." + algorithm + 
							" delegation provider not registered, "
							+ "any more.") {
							private final NoSuchProviderException cause = e2;
							public Throwable getCause() { return cause; }
						};
					}
				}
			}
			// Without a delegation provider, or if none yielded an instance, the default JCA
			// provider lookup is used.
			if (ka == null) {
				ka = KeyAgreement.getInstance(algorithm);
			}
			ka.init(privateKey);;
			// A single phase marked as last: this is a two-party agreement between privateKey and
			// publicKey.
			ka.doPhase(publicKey, true);
			return ka.generateSecret();
		}
		catch (final NoSuchAlgorithmException e) {
			// Both checked failures are rethrown as XMLEncryptionException subclasses that return
			// the original through getCause.
			throw new XMLEncryptionException() {
				private final NoSuchAlgorithmException cause = e;
				public Throwable getCause() { return cause; }
			};
		}
		catch (final InvalidKeyException e) {
			throw new XMLEncryptionException() {
				private final InvalidKeyException cause = e;
				public Throwable getCause() { return cause; }
			};
		}
	}
	
	/**
	 * Must precede generateSecretKey.
	 */
	public void setPrivateKey(PrivateKey privateKey){
		this.privateKey_ = privateKey;
	}
	
	/**
	 * The hex-bytes for an integer.
	 *
	 * @param len The integer.
	 * @return The integer in bytes.
	 */
	private static byte[] hexBytes(int len)
	{
		// Turns the counter into ASCII hex bytes, for example 10 gives "0A", the bytes 0x30 0x41.
		return new String(hexChars(len)).toUpperCase().getBytes();
	}

	/**
	 * Get hex-chars for an integer.
	 *
	 * @param len The integer.
	 * @return A char array with the two-digit hex-representation of the low byte.
	 */
	private static char[] hexChars(int len)
	{
	    // Keeps only the low byte, so 256 yields "00", the same as 0.
	    return new char[] {hexDigit((len >>> 4) & 0xf), hexDigit(len & 0xf)};
	}

	/**
	 * Convert a nibble to a hex char.
	 *
	 * @param x A nibble.
	 * @return The nibble as a hex char.
	 */
	private static char hexDigit(int x)
	{
		// 0 to 9 map to '0' to '9' and 10 to 15 to 'A' to 'F'; 11 gives '0x41 + 1', that is 'B'.
		return (char)((x < 10) ? '0' + x : 'A' + x - 0xA);
	}

	/**
	 * Get key size corresponding to an algorithm.
	 *
	 * @param algo The given algorithm.
	 * @return Proposed key size.
	 */
	private static Integer keySizeFor(String algo)
	{
		// Each size covers both the CBC and the key-wrap URI; triple DES maps to 192 bits, a
		// 24-byte key.
		if(algo.equals("http://www.w3.org/2001/04/xmlenc#aes128-cbc") ||
				algo.equals("http://www.w3.org/2001/04/xmlenc#kw-aes128"))
			return new Integer(128);
		else if(algo.equals("http://www.w3.org/2001/04/xmlenc#aes192-cbc") ||
				algo.equals("http://www.w3.org/2001/04/xmlenc#kw-aes192"))
			return new Integer(192);
		else if(algo.equals("http://www.w3.org/2001/04/xmlenc#aes256-cbc") ||
				algo.equals("http://www.w3.org/2001/04/xmlenc#kw-aes256"))
			return new Integer(256);
		else if(algo.equals("http://www.w3.org/2001/04/xmlenc#tripledes-cbc") ||
				algo.equals("http://www.w3.org/2001/04/xmlenc#kw-tripledes"))
			return new Integer(192);
		else
			return null;
	}

	/**
	 * Loaded on first use and cached in a static field for all instances.
	 */
	static Class parameterSpecClass;	
	protected Class getParameterSpecClass() {
		return (parameterSpecClass == null) ? (parameterSpecClass = 
			 loadClass("javax.xml.crypto.enc.spec.AgreementMethodParameterSpec"))
			: parameterSpecClass;
	}
	/**
	 * A ClassNotFoundException becomes the unchecked NoClassDefFoundError, so callers need no
	 * checked handling.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (java.lang.ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
}
