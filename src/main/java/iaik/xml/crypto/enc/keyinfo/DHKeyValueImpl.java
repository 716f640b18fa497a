/*
 * Models an XML Encryption DHKeyValue element holding a Diffie-Hellman public key. Marshalling
 * takes P, Q, the generator, the public value, the seed and pgenCounter from the held key, which
 * must be an ESDHPublicKey, and appends them as child elements. Unmarshalling reads the same
 * elements into the component fields and rebuilds publicKey_ through the IAIK ESDH KeyFactory. The
 * getters reflect only parsed elements.
 */
package iaik.xml.crypto.enc.keyinfo;

import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.dh.ESDHPublicKeySpec;
import iaik.xml.crypto.dsig.keyinfo.KeyValueType;
import iaik.xml.crypto.utils.DOMUtils;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.interfaces.DHPublicKey;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DHKeyValueImpl extends KeyValueType {

	/**
	 * Filled only by unmarshalStructures; a missing element leaves its field null, or pGenCounter_
	 * at 0.
	 */
	protected BigInteger primeP_ = null;
	protected BigInteger primeQ_ = null;
	protected BigInteger publicValue_ = null;
	protected BigInteger generator_ = null;
	protected byte[] seed_ = null;
	protected int pGenCounter_ = 0;

	public DHKeyValueImpl(DOMCryptoContext context, Node node)
			throws MarshalException {

		super(node);

		if (context == null) {
			throw new NullPointerException(
					"Argument 'context' must not be null");
		}
		// Fills the component fields and publicKey_ from the child elements.
		unmarshal(context);

	}

	public DHKeyValueImpl(DHPublicKey dhKey) {

		// The component fields are not derived from dhKey, and their initializers run after this
		// call, so every getter returns null or 0 on an instance built this way.
		super(dhKey);

	}

	public String getLocalName() {
		return "DHKeyValue";
	}

	public String getNamespace() {
		return "http://www.w3.org/2001/04/xmlenc#";
	}

	public Node marshal(DOMCryptoContext context, Node parent,
			Node nextSibling) throws MarshalException {

		// The superclass creates the element; the components below are appended to it in the order
		// P, Q, Generator, Public, seed, pgenCounter.
		Node result = super.marshal(context, parent, nextSibling);

		// get owner document for creating elements
		Document ownerDoc = DOMUtils.getOwnerDocument(parent);

		// get prefix for XML Encryption namespace
		String encPrefix = context.getNamespacePrefix("http://www.w3.org/2001/04/xmlenc#",
				context.getDefaultNamespacePrefix());

		// get public key specs
		if (!(publicKey_ instanceof ESDHPublicKey)) {
			throw new MarshalException(
					"PublicKey must be of instance \"iaik.security.dh.DHPublicKey\"");
		}

		ESDHPublicKey dhKey = (ESDHPublicKey) publicKey_;
		// The cast requires ESDH parameters; any other parameter type raises ClassCastException.
		ESDHParameterSpec dhParams = (ESDHParameterSpec) dhKey.getParams();
		BigInteger primeP = dhParams.getP();
		BigInteger primeQ = dhParams.getQ();
		BigInteger generator = dhParams.getG();
		BigInteger publicValue = dhKey.getY();
		byte[] seed = dhParams.getSeed();

		// pgenCounter is a CryptoBinary (big-endian), as unmarshalStructures reads it.
		byte[] temp_pgenCounter = DOMUtils.bigInteger2byteArray(BigInteger.valueOf(dhParams.getPGenCounter()));

		// add P value
		if (primeP != null) {
			// P, Q and Generator are optional and are written only when present in the key
			// parameters.
			Element valueElem = ownerDoc.createElementNS("http://www.w3.org/2001/04/xmlenc#",
					getQualifiedName(encPrefix, "P"));
			addBytesToElement(valueElem, DOMUtils
					.bigInteger2byteArray(primeP), context);
			result.appendChild(valueElem);
		}

		// add Q value
		if (primeQ != null) {
			Element valueElem = ownerDoc.createElementNS("http://www.w3.org/2001/04/xmlenc#",
					getQualifiedName(encPrefix, "Q"));
			addBytesToElement(valueElem, DOMUtils
					.bigInteger2byteArray(primeQ), context);
			result.appendChild(valueElem);
		}

		// add generator value
		if (generator != null) {
			Element valueElem = ownerDoc.createElementNS("http://www.w3.org/2001/04/xmlenc#",
					getQualifiedName(encPrefix, "Generator"));
			addBytesToElement(valueElem, DOMUtils
					.bigInteger2byteArray(generator), context);
			result.appendChild(valueElem);
		}

		// add public value
		if (publicValue != null) {
			// Public is mandatory. If it is missing, the exception is raised after P, Q and
			// Generator have already been appended to result.
			Element valueElem = ownerDoc.createElementNS("http://www.w3.org/2001/04/xmlenc#",
					getQualifiedName(encPrefix, "Public"));
			addBytesToElement(valueElem, DOMUtils
					.bigInteger2byteArray(publicValue), context);
			result.appendChild(valueElem);
		} else
			throw new MarshalException("Value \"Public\" must not be null");

		if (seed != null) {
			Element valueElem = ownerDoc.createElementNS("http://www.w3.org/2001/04/xmlenc#",
					getQualifiedName(encPrefix, "seed"));
			addBytesToElement(valueElem, seed, context);
			result.appendChild(valueElem);
		}

		if (seed != null) { // seed and pgenCounter come as a pair
			Element valueElem = ownerDoc.createElementNS("http://www.w3.org/2001/04/xmlenc#",
					getQualifiedName(encPrefix, "pgenCounter"));
			addBytesToElement(valueElem, temp_pgenCounter, context);
			result.appendChild(valueElem);
		}

		return result;

	}

	protected void unmarshalStructures(NodeList childNodes,
			DOMCryptoContext context) throws MarshalException {

		// With no child list, neither the fields nor publicKey_ are set.
		if (childNodes == null) {
			return;
		}

		Node curNode;

		// parse all child elements (shall be DH key components)
		for (int i = 0; i < childNodes.getLength(); ++i) {

			curNode = childNodes.item(i);

			// skip non-element nodes
			if (curNode.getNodeType() != Node.ELEMENT_NODE)
				continue;

			// only elements in the XML Encryption namespace are considered
			if (curNode.getNamespaceURI().equals("http://www.w3.org/2001/04/xmlenc#")) {

				// A repeated element overwrites the value read earlier. Signum 1 reads the bytes
				// as unsigned, so a single byte 0xFF gives 255, not -1.
				if (curNode.getLocalName().equals("P")) {
					primeP_ = new BigInteger(1,
							getBytesFromElement((Element) curNode));
				} else if (curNode.getLocalName().equals("Q")) {
					primeQ_ = new BigInteger(1,
							getBytesFromElement((Element) curNode));
				} else if (curNode.getLocalName().equals(
						"Public")) {
					publicValue_ = new BigInteger(1,
							getBytesFromElement((Element) curNode));
				} else if (curNode.getLocalName().equals("Generator")) {
					generator_ = new BigInteger(1,
							getBytesFromElement((Element) curNode));
				} else if (curNode.getLocalName().equals("seed")) {
					seed_ = getBytesFromElement((Element) curNode);
				} else if (curNode.getLocalName().equals(
						"pgenCounter")) {
					// intValue keeps only the low 32 bits, so larger counters wrap.
					pGenCounter_ = new BigInteger(1,
							getBytesFromElement((Element) curNode)).intValue();
				}
			}
		}

		// create public key from specs
		ESDHPublicKeySpec dhPublicKeySpec = new ESDHPublicKeySpec(publicValue_,
				primeP_, primeQ_, generator_, seed_, pGenCounter_);

		// Components missing from the element are passed to the key spec as null, or 0 for the
		// counter. The factory is requested from the provider named "IAIK".
		try {

			KeyFactory kf = KeyFactory.getInstance(
					"ESDH", "IAIK");
			publicKey_ = (ESDHPublicKey) kf.generatePublic(dhPublicKeySpec);

		} catch (NoSuchAlgorithmException e) {

			// All three failures give the same message and the cause is not attached.
			throw new MarshalException("Failed to create DH Public key");

		} catch (InvalidKeySpecException e) {

			throw new MarshalException("Failed to create DH Public key");

		} catch (NoSuchProviderException e) {

			throw new MarshalException("Failed to create DH Public key");
		}

	}

	/**
	 * Returns the generator.
	 * @return the generator
	 */
	public BigInteger getGenerator() {
		return generator_;
	}

	/**
	 * Returns the pGenCounter.
	 * @return the pGenCounter
	 */
	public int getPGenCounter() {
		// 0 when no pgenCounter element was parsed.
		return pGenCounter_;
	}

	/**
	 * Returns the primeP.
	 * @return the primeP
	 */
	public BigInteger getPrimeP() {
		return primeP_;
	}

	/**
	 * Returns the primeQ.
	 * @return the primeQ
	 */
	public BigInteger getPrimeQ() {
		return primeQ_;
	}

	/**
	 * Returns the publicValue.
	 * @return the publicValue
	 */
	public BigInteger getPublicValue() {
		return publicValue_;
	}

	/**
	 * Returns the seed.
	 * @return the seed
	 */
	public byte[] getSeed() {
		// Returns the stored array itself, so caller changes alter this object's state.
		return seed_;
	}

}
