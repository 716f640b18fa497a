package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.IndependentKeySelectorImpl;
import iaik.xml.crypto.utils.Utils;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the {@link XMLSignature} interface of JSR 105.
 *
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class XMLSignatureImpl extends XmldsigDOMStructure implements
        XMLSignature {

	/**
	 * Constant for signed state.
	 */
	public final static int STATE_SIGNED = 4;
  
  /**
   * Allows to hook into the build-in signing algorithm.
   */
  public static XMLSignatureProcessingHook PRE_SIGN_HOOK = null;
  // These hooks are static, so they apply to every signature in the JVM and are not synchronized;
  // set them before concurrent use.
  public static XMLSignatureProcessingHook POST_SIGN_HOOK = null;
  public static XMLSignatureProcessingHook PRE_VERIFY_HOOK = null;
  public static XMLSignatureProcessingHook POST_VERIFY_HOOK = null;

	/**
	 * The Id.
	 */
	protected String id_;

	/**
	 * The SignedInfo.
	 */
	protected SignedInfoImpl signedInfo_;

	/**
	 * The SignatureValue.
	 */
	protected SignatureValueImpl signatureValue_;

	/**
	 * KeyInfo.
	 */
	protected KeyInfo keyInfo_;

	/**
	 * Objects.
	 */
	protected List objects_;

	/**
	 * The key selector result.
	 */
	protected KeySelectorResult keySelectorResult_;

	protected byte[] calculatedSignatureValue_;

	/**
	 * Flag which indicates whether this signature is already validated or not.
	 */
	protected boolean validated_;

	/**
	 * Flag indicating whether a signature proves to be valid. 
	 */
	protected boolean valid_;

	/**
	 * Constructor without signing/verification ability.
	 */
	protected XMLSignatureImpl(Node node) throws MarshalException {
		super(node);
		
		// valid per default
		this.valid_ = true;
		this.validated_ = false;
	}

	/**
	 * Unmarshals an XMLSignature instance from Signature Element.
	 * 
	 * @param context
	 *            the unmarshal context.
	 * @param node
	 *            the Signature Element.
	 * @throws MarshalException
	 *             if the content of the element is not complete.
	 */
	public XMLSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
		super(node);
		if (context == null) {
			throw new NullPointerException("Argument 'context' must not be null.");
		}

		// valid per default
		this.valid_ = true;
		this.validated_ = false;

		// The list must exist before unmarshal(), because putChildStructure() appends Objects to
		// it during unmarshalling.
		this.objects_ = new ArrayList();
		unmarshal(context);

		// Both SignedInfo and SignatureValue are required; KeyInfo and Objects may be absent.
		if (signedInfo_ == null || signatureValue_ == null) {
			throw new MarshalException("The content of element '" + node + "' is not complete.");
		}
	}

	/**
	 * Creates an XMLSignature instance from components. KeyInfo or Objects may
	 * be <code>null</code>.
	 * 
	 * @param signedInfo
	 *            the SignedInfo.
	 * @param keyInfo
	 *            the KeyInfo.
	 * @param objects
	 *            the List of multiple Objects.
	 * @param id
	 *            the Id.
	 * @param signatureValueId
	 *            the Id of the SignatureValue.
	 */
	public XMLSignatureImpl(SignedInfoImpl signedInfo, KeyInfo keyInfo, List objects, String id,
			String signatureValueId) {
		if (signedInfo == null) {
			throw new NullPointerException("Argument 'signedInfo' must not be null.");
		}

		// valid per default
		this.valid_ = true;
		this.validated_ = false;

		this.signedInfo_ = signedInfo;
		this.keyInfo_ = keyInfo;
		// The class is loaded lazily by name and cached in a static field; the copy checks every
		// element against XMLObjectImpl.
		this.objects_ = Utils.copyList(objects, (xmlObjectImplClass == null) ? (xmlObjectImplClass = loadClass("iaik.xml.crypto.dsig.XMLObjectImpl")) : xmlObjectImplClass, "objects", true, true);
		this.id_ = id;
		this.signatureValue_ = new SignatureValueImpl(signatureValueId);
	}

	/**
	 * Returns the local name of this XMLStructure.
	 * 
	 * @return "Signature"
	 */
	public String getLocalName() {
		return "Signature";
	}

	/**
	 * Returns the KeyInfo or <code>null</code>.
	 * 
	 * @return the KeyInfo or <code>null</code>.
	 */
	public KeyInfo getKeyInfo() {
		return this.keyInfo_;
	}

	/**
	 * Returns the SignedInfo.
	 * 
	 * @return the SignedInfo.
	 */
	public SignedInfo getSignedInfo() {
		return this.signedInfo_;
	}

	/**
	 * Returns the List of multiple Objects.
	 * 
	 * @return the List of multiple Objects.
	 */
	public List getObjects() {
		// The view is read-only, but it shares the live list, so it reflects later additions.
		return Collections.unmodifiableList(this.objects_);
	}

	/**
	 * Returns the Id.
	 * 
	 * @return the Id.
	 */
	public String getId() {
		return this.id_;
	}

	/**
	 * Returns the SignatureValue.
	 * 
	 * @return the SignatureValue.
	 */
	public SignatureValue getSignatureValue() {
		return this.signatureValue_;
	}

	protected void selectKey(XMLCryptoContext context, KeySelector.Purpose purpose)
			throws XMLSignatureException, KeySelectorException {
		KeySelector selector = context.getKeySelector();
		if (selector == null) {
			throw new XMLSignatureException("Failed to select key. No KeySelector provided in XMLCryptoContext.");
		}
		
		// The SignedInfo's signature method is passed so the selector can pick a key suited to
		// that algorithm; a null result is turned into an exception below, so keySelectorResult_
		// is non-null after a normal return.
		keySelectorResult_ = selector.select(keyInfo_, purpose, signedInfo_.getSignatureMethod(), context);
    
    if (keySelectorResult_ == null) {
      String message = "KeySelector returned 'null'.";
      // Only the IAIK selector can say why it failed; its reason is appended when it is non-empty.
      if (selector instanceof IndependentKeySelectorImpl) {
        IndependentKeySelectorImpl ksi = (IndependentKeySelectorImpl) selector;
        String failReason = ksi.getFailReason();
        if (failReason != null && !failReason.equals("")) {
          message = message + " " + failReason;
        }
      }
			throw new XMLSignatureException("Failed to select key: " + message);
    }
  }

	public KeySelectorResult getKeySelectorResult() {
		return this.keySelectorResult_;
	}
	
  /**
	 * Returns the list of child structures.
	 * 
	 * @return list of child structures
	 */
	protected List getChildStructures() {

		// Children are added in schema order: SignedInfo, SignatureValue, KeyInfo, then Objects.
		List structures = super.getChildStructures();

		// SignedInfo
		if (this.signedInfo_ != null) {
			structures.add(this.signedInfo_);
		}

		// SignatureValue
		if (this.signatureValue_ != null) {
			structures.add(this.signatureValue_);
		}

		// KeyInfo
		if (this.keyInfo_ != null) {
			structures.add(this.keyInfo_);
		}

		// Objects
		if (!this.objects_.isEmpty()) {
			structures.addAll(this.objects_);
		}

		return structures;
	}

	/**
	 * Puts this DOMStructure.
	 * 
	 * @param structure
	 *            the child structure.
	 * @throws MarshalException
	 */
	protected void putChildStructure(DOMStructure structure)
			throws MarshalException {

		super.putChildStructure(structure);

		if (structure instanceof SignedInfo) {
			this.signedInfo_ = (SignedInfoImpl) structure;
		} else if (structure instanceof SignatureValue) {
			this.signatureValue_ = (SignatureValueImpl) structure;
		} else if (structure instanceof KeyInfo) {
			this.keyInfo_ = (KeyInfo) structure;
		} else if (structure instanceof XMLObject) {
			this.objects_.add(structure);
		}
	}

	/**
	 * Adds namespace declarations and the id attributes.
	 * 
	 * @param element
	 *            the XMLSignature element
	 * @param context
	 *            the marshal context
	 * @throws MarshalException
	 *             if marshalling attributes fails
	 */
	protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {

		// add namespace declarations
		super.marshalAttributes(context, element);
		
		Document ownerDocument = DOMUtils.getOwnerDocument(element);
		
		String xmldsigSchemaInstance = null;
		String xadesSchemaInstance = null;
		try {
			xmldsigSchemaInstance = (String) context.getProperty("iaik.xml.crypto.dsig.schema-instance");
		} catch (ClassCastException e) {
		}
		try {
			xadesSchemaInstance = (String) context.getProperty("iaik.xml.crypto.xades.schema-instance");
		} catch (ClassCastException e) {
		}
		
		// xsi:schemaLocation is written only if at least one schema-instance property is a
		// non-empty string; a non-String property value is ignored because the ClassCastException
		// is swallowed.
		if ((xmldsigSchemaInstance != null && xmldsigSchemaInstance.length() > 0) || (xadesSchemaInstance != null && xadesSchemaInstance.length() > 0)) {
			// add xml schema
			String npURI = "http://www.w3.org/2001/XMLSchema-instance";
	    String xsiPrefix = context.getNamespacePrefix(npURI, null);
	    // An empty or missing prefix falls back to "xsi" and is registered so later lookups in the
	    // same context agree.
	    if (xsiPrefix == null || xsiPrefix.length() < 1) {
	      xsiPrefix = "xsi";
	      context.putNamespacePrefix(npURI, xsiPrefix);
	    }
			
			// add schema instance namespace declaration
			DOMUtils.createNSDeclAttribute(context, element, npURI);
			
			// add schemaLocation attribute
			Attr schemaLocation = ownerDocument.createAttributeNS(npURI, xsiPrefix + ":schemaLocation");
			
			// first add dsig schema location
			String xmldsigSchemaLocation = (xmldsigSchemaInstance != null) ? ("http://www.w3.org/2000/09/xmldsig# " + xmldsigSchemaInstance) : "";
			xmldsigSchemaLocation += ((xmldsigSchemaLocation.length() > 0) ? " " : "");

			// then add xades schema location
			String xadesSchemaLocation = (xadesSchemaInstance != null) ? ("http://uri.etsi.org/01903/v1.3.2# " + xadesSchemaInstance) : "";
			
			schemaLocation.setValue(xmldsigSchemaLocation + xadesSchemaLocation);
			
			element.setAttributeNodeNS(schemaLocation);
		}
		
	}

	/**
	 * Adds the Id attribute to the specified element. If an Id attribute is
	 * added, it returns the corresponding Attr Node, otherwise it returns
	 * <code>null</code>.
	 * 
	 * @param context
	 *            the marshal context.
	 * @param element
	 *            the XMLSignature element.
	 * @return the Attr Node or <code>null</code>.
	 */
	protected Attr marshalIDAttribute(DOMCryptoContext context,
			Element element) {
		super.marshalIDAttribute(context, element);
		if (this.id_ != null) {
			// The Id attribute is created with no namespace, as in XML Signature; it is returned
			// rather than set on the element, so the caller decides how to attach it.
			Attr idAttr = element.getOwnerDocument().createAttributeNS("", "Id");
			idAttr.setValue(this.id_);
			return idAttr;
		}
		return null;
	}

	/**
	 * Unmarshals attributes from element and sets the member attributes.
	 * 
	 * @param attributes
	 *            the attributes of element.
	 * @param context
	 *            the unmarshal context.
	 * @throws MarshalException
	 *             if problem occurs.
	 */
	protected void unmarshalAttributes(NamedNodeMap attributes,
			DOMCryptoContext context) throws MarshalException {
		super.unmarshalAttributes(attributes, context);
		this.id_ = unmarshalIDAttribute(attributes, context, "Id");
	}

	public Node marshal(DOMCryptoContext cryptoContext, Node parentNode,
			Node nextSiblingNode) throws MarshalException {

		this.assureDefaults(cryptoContext);
    return super.marshal(cryptoContext, parentNode, nextSiblingNode);
	}
	
	public void unmarshal(DOMCryptoContext context) throws MarshalException {

		// Defaults are applied before unmarshalling so a plain JSR 105 context gets the same
		// settings as an IAIK one.
		this.assureDefaults(context);
		super.unmarshal(context);

		// update state
		state_ = STATE_SIGNED;
	}
	
	protected void unmarshalStructures(NodeList elementList, DOMCryptoContext context) throws MarshalException {
		if (elementList == null) {
			return;
		}

		for (int s = 0; s < elementList.getLength(); s++) {
			Node item = elementList.item(s);

			// Text, comment and other non-element children are ignored.
			if (item.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			// the SignatureValue is handled directly, all other elements via getInstance
			String localName = item.getLocalName();
			// SignatureValue is an inner class bound to this instance, so it is built directly
			// instead of through getInstance().
			if (localName.equals("SignatureValue")) {
				this.signatureValue_ = new SignatureValueImpl(context, item);
			} else {
				// Elements that getInstance() does not recognize come back as null and are
				// skipped.
				DOMStructure structure = getInstance(item, context);
				if (structure != null) {
					putChildStructure(structure);
				}
			}
		}
	}

	//
	// signing
	//

	/**
	 * Signs this XMLSignature.
	 * 
	 * @param context
	 *            the sign context.
	 * @throws MarshalException
	 *             if marshalling fails.
	 * @throws XMLSignatureException
	 *             if signing fails.
	 */
	public void sign(XMLSignContext context) throws MarshalException, XMLSignatureException {

		DOMSignContext signContext = (DOMSignContext) context;
		
		boolean signOver = Boolean.TRUE.equals(signContext.getProperty(iaik.xml.crypto.dom.DOMCryptoContext.SIGN_OVER));
		
		if (signOver) {
			// clear marshalling
			clearMarshalling();
		}
		
		// A state below 1 means no DOM node exists yet, so the signature is marshalled under the
		// context's parent before the hook runs; when signing over, clearMarshalling() above first
		// resets that state so the tree is rebuilt.
		boolean notMarshalled = state_ < 1;
		if (notMarshalled) {
			marshal(signContext, signContext.getParent(), signContext.getNextSibling());
		}

    if (PRE_SIGN_HOOK != null) {
      PRE_SIGN_HOOK.process(this, signContext);
    }
		
		// distribute the namespace declarations while generating, withdraw them afterwards
		List portableDeclarations = DOMUtils.distributeNSDeclarations((Element) getNode());
		// The list is stored in the context under the context itself as key, so code that only
		// holds the context can find the distributed declarations.
		signContext.put(signContext, portableDeclarations);

		generateCore(signContext);
		
		DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), portableDeclarations);

		// update state
		state_ = STATE_SIGNED;

    if (POST_SIGN_HOOK != null) {
      POST_SIGN_HOOK.process(this, signContext);
    }
	}

	/**
	 * Signs this XMLSignature. It generates the Transforms,
	 * DigestValue and calculates the XMLSignature itself.
	 * 
	 * @param context
	 *            the signature context.
	 * @throws MarshalException
	 *             if marshalling fails.
	 * @throws XMLSignatureException
	 *             if signing fails.
	 */
	protected void generateCore(DOMCryptoContext context)
			throws XMLSignatureException, MarshalException {

		// 1.) generate Transforms, DigestValue and TransformedData
		// 1.1) iterate over Objects with type "Manifest" and generate references (ds:Object!)
		Iterator itObj = this.objects_.iterator();
		while (itObj.hasNext()) {
			XMLObject obj = (XMLObject) itObj.next();
			Iterator itObjContent = obj.getContent().iterator();
			while (itObjContent.hasNext()) {
				Object xs = itObjContent.next();
				if (xs instanceof ManifestImpl) {
					((ManifestImpl) xs).generateReferences(context);
				}
			}
		}

		// 1.2) generate SignedInfo
		this.signedInfo_.generateReferences(context);

		// 2.) calculate XMLSignature itself
		this.selectKeyAndGenerateSignature(context);
	}

	/**
	 * Selects a key for the specified signature facility and generates
	 * SignatureValue.
	 * 
	 * @param context
	 *            the signature context.
	 * @throws XMLSignatureException
	 *             if no Key can be selected.
	 * @throws MarshalException
	 *             if SignatureValue cannot be marshalled.
	 */
	protected void selectKeyAndGenerateSignature(DOMCryptoContext context)
			throws XMLSignatureException, MarshalException {

		// check whether Key is available (select if needed from KeySelector)
		try {
			selectKey(context, KeySelector.Purpose.SIGN);
		} catch (KeySelectorException e) {
			throw new XMLSignatureException("Signature Generation failed. " + e.getMessage(), e);
		}
		Key key = this.keySelectorResult_.getKey();

		if (key == null) {
			throw new XMLSignatureException("Signature Generation failed. The given KeySelector returned no valid key.");
		}

		// calculate SignateureValue and initialize it
		calculateAndMarshalSignatureValue(context, key);
	}

	protected void calculateAndMarshalSignatureValue(DOMCryptoContext context, Key key)
			throws XMLSignatureException, MarshalException {

		byte[] signatureValue = this.signedInfo_.calculateSignatureValue(context, key);

		// When signing over, the old value is dropped here, because appendValue() throws if a
		// value is already present.
		if (Boolean.TRUE.equals(context.getProperty("iaik.xml.crypto.dsig.sign-over"))) {
			if (context instanceof DOMSignContext) {
        // signing over: discard the existing signature value
        this.signatureValue_.value_ = null;
		  }
		}
		// appendValue() requires this SignatureValue to be marshalled already and to hold no
		// value, so generateCore() must run after marshal() in sign().
		this.signatureValue_.appendValue(context, signatureValue);
	}

	//
	// validating
	//

	/**
	 * Validates this XMLSignature.
	 * 
	 * @param context
	 *            the validate context.
	 * @return <code>true</code> if that signature is valid, otherwise
	 *         <code>false</code>.
	 * @throws XMLSignatureException
	 *             if validation fails.
	 */
	public boolean validate(XMLValidateContext context) throws XMLSignatureException {
		
		// The hooks and the namespace distribution run only on the first call; repeated calls just
		// return the cached result without running the hooks again.
		if (!this.validated_) {

      if (PRE_VERIFY_HOOK != null) {
        PRE_VERIFY_HOOK.process(this, context);
      }
			// distribute the namespace declarations while validating, withdraw them afterwards
			List portableDeclarations = DOMUtils.distributeNSDeclarations((Element) getNode());
	
			// call validateCore
			this.valid_ = this.validateCore(context);
			
			DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), portableDeclarations);

      // allows to hook into the build-in signing/verifying algorithm
      if (POST_VERIFY_HOOK != null) {
        POST_VERIFY_HOOK.process(this, context);
      }
		}

		return this.valid_;
	}

	protected void assureDefaults(XMLCryptoContext context) {
		// set defaults if the context is not an IAIK DOMCryptoContext
		if (domCryptoContextClass == null) {
			domCryptoContextClass = loadClass("iaik.xml.crypto.dom.DOMCryptoContext");
		}
		// Defaults are filled in only for foreign contexts; an IAIK DOMCryptoContext is expected
		// to carry its own.
		if (!domCryptoContextClass.isAssignableFrom(context.getClass())) {
			iaik.xml.crypto.dom.DOMCryptoContext.setDefaultsIfNotSet(context);
		}
	}

	/**
	 * Validates the references and the signature value of this XMLSignature.
	 * 
	 * @param context
	 *            the validation context.
	 * @return <code>true</code> if that signature is valid, otherwise
	 *         <code>false</code>.
	 * @throws XMLSignatureException
	 *             if SignedInfo or SignatureValue is missing or validation fails.
	 */
	protected boolean validateCore(XMLValidateContext context) throws XMLSignatureException {

		// The result is computed once; later calls return the cached valid_ even if the context or
		// key selector has changed.
		if (!this.validated_) {

			boolean valid = true;

			// validate Reference
			if (this.signedInfo_ != null) {
				// Reference checks and the signature value check both always run, with no early
				// exit, so a failing reference still leaves the signature value checked and
				// cached.
				valid &= this.signedInfo_.validateReferences(context);
			} else {
				throw new XMLSignatureException(
						"Reference Validation failed, SignedInfo element is missing");
			}

			// validate SignatureValue
			if (this.signatureValue_ != null) {
				valid &= this.selectKeyAndValidateSignature(context);
			} else {
				throw new XMLSignatureException(
						"Signature Validation failed, SignatureValue element is missing");
			}

			this.valid_ = valid;
			this.validated_ = true;
		}

		return this.valid_;
	}

	/**
	 * Selects the verification key and validates the SignatureValue.
	 * 
	 * @param context
	 *            the XMLcontext.
	 * @return <code>true</code> if SignatureValue is valid, otherwise
	 *         <code>false</code>.
	 * @throws XMLSignatureException
	 *             if Signature validation fails.
	 */
	protected boolean selectKeyAndValidateSignature(XMLValidateContext context) throws XMLSignatureException {

		if (!this.signatureValue_.validated_) {

			// Select the key for validating the signature
			try {
				selectKey(context, KeySelector.Purpose.VERIFY);
			} catch (KeySelectorException e) {
				throw new XMLSignatureException(
						"Signature Validation failed, ", e);
			}
			// Normally unreachable, since selectKey() already throws on a null result.
			if (this.keySelectorResult_ == null) {
				throw new XMLSignatureException(
						"Signature Validation failed, the given KeySelector returned no valid key");
			}

			// The flag is combined with &= and starts as true, so one failed check keeps the value
			// invalid for good; the result is cached and the key is not selected again on later
			// calls.
			this.signatureValue_.valid_ &= this.validateSignatureValue(context, this.keySelectorResult_.getKey());
		}

		return this.signatureValue_.valid_;
	}

	/**
	 * Validates a SignatureValue.
	 * 
	 * @param context
	 *            the XMLcontext.
	 * @param key
	 *            the Key.
	 * @return <code>true</code> if SignatureValue is valid, otherwise
	 *         <code>false</code>.
	 * @throws XMLSignatureException
	 *             if Signature validation fails.
	 */
	protected boolean validateSignatureValue(XMLValidateContext context, Key key) throws XMLSignatureException {
		
		// validate SignatureValue
		if (this.signatureValue_.getValue() != null) {
			return this.signedInfo_.validateSignatureValue(context, this.signatureValue_.getValue(), key);
		} else {
			return false;
		}
	}

	static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing implementation class is a packaging error, so it is rethrown as an Error rather
      // than a checked exception.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  static Class xmlObjectImplClass;
  static Class domCryptoContextClass;

	/**
	 * Implementation of {@link SignatureValue} interface of JSR 105.
	 */
	protected class SignatureValueImpl extends XmldsigDOMStructure implements
			SignatureValue {

		/**
		 * The Id.
		 */
		protected String id_;

		/**
		 * The Base64 encoded SignatureValue.
		 */
		protected byte[] value_;

		/**
		 * Flag indicating whether the signature value was already validated.
		 */
		protected boolean validated_ = false;

		/**
		 * Flag indicating whether the signature value is valid.
		 */
		protected boolean valid_ = true;

		/**
		 * Constructor for SignatureValue from existing Element.
		 * 
		 * @param context
		 *            the unmarshal context.
		 * @param node
		 *            the SignatureValue Element.
		 * @throws MarshalException
		 *             if unmarshalling fails.
		 */
		public SignatureValueImpl(DOMCryptoContext context, Node node)
				throws MarshalException {
			super(node);
			if (context == null) {
				throw new NullPointerException(
						"Argument 'context' must not be null.");
			}

			unmarshal(context);
		}

		/**
		 * Constructor for SignatureValue.
		 * 
		 * @param id
		 *            the signature value id
		 */
		public SignatureValueImpl(String id) {
			this.id_ = id;
		}

		/**
		 * Constructor for SignatureValue with provided SignatureValue.
		 * 
		 * @param value
		 *            the SignatureValue value
		 * @param id
		 *            the signature value id
		 */
		public SignatureValueImpl(byte[] value, String id) {
			this.value_ = value;
			this.id_ = id;
		}

		/**
		 * Returns the local name of this XMLStructure.
		 * 
		 * @return "SignatureValue"
		 */
		public String getLocalName() {
			return "SignatureValue";
		}

		/**
		 * Returns the Id.
		 * 
		 * @return the Id.
		 */
		public String getId() {
			return this.id_;
		}

		public byte[] getValue() {
			// A defensive copy is returned so callers cannot change the stored bytes.
			return (this.value_ == null) ? null : (byte[]) this.value_.clone();
		}

		/**
		 * Validator for SignatureValue.
		 * 
		 * @param context
		 *            the validate context.
		 * @return <code>true</code> if validation is succeeded, otherwise
		 *         <code>false</code>.
		 */
		public boolean validate(XMLValidateContext context)
				throws XMLSignatureException {

			if (!this.validated_) {
				List portableDeclarations = DOMUtils.distributeNSDeclarations((Element) getNode());
				
				// This delegates to the outer signature, sharing its key selection and caching
				// with XMLSignature.validate().
				this.valid_ &= XMLSignatureImpl.this.selectKeyAndValidateSignature(context);
				
				DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), portableDeclarations);
			}
			
			return this.valid_;
		}

		/**
		 * Adds the Id attribute to the specified element. If an Id attribute is
		 * added, it returns the corresponding Attr Node, otherwise it returns
		 * <code>null</code>.
		 * 
		 * @param context
		 *            the marshal context.
		 * @param element
		 *            the XMLSignature element.
		 * @return the Attr Node or <code>null</code>.
		 */
		protected Attr marshalIDAttribute(DOMCryptoContext context,
				Element element) {
			super.marshalIDAttribute(context, element);
			if (this.id_ != null) {
				Attr idAttr = element.getOwnerDocument().createAttributeNS("", "Id");
				idAttr.setValue(this.id_);
				return idAttr;
			}
			return null;
		}

		/**
		 * Marshals this structure.
		 * 
		 * @param parentNode
		 *            the parent node.
		 * @param nextNode
		 *            the next sibling node.
		 * @return the created Node.
		 * @throws MarshalException
		 *             if marshalling fails.
		 */
		protected Element marshalElement(DOMCryptoContext context, Node parentNode, Node nextNode) throws MarshalException {

			Element element = super.marshalElement(context, parentNode, nextNode);

			if (this.value_ != null) {
				addBytesToElement(element, this.value_, context);
			}
			return element;
		}

		/**
		 * Appends the SignatureValue.
		 * 
		 * @param value
		 *            the SignatureValue.
		 * @throws MarshalException
		 *             if this structure isn't marshalled yet or a value has
		 *             already been appended.
		 */
		public void appendValue(DOMCryptoContext context, byte[] value) throws MarshalException {
			// The value is written into the DOM node, so the element must exist first.
			if (state_ < 1) {
				throw new MarshalException("Element hasn't been marshaled yet");
			}

			if (this.value_ != null) {
				throw new MarshalException("Digest value has already been appended");
			}

			this.value_ = value;
			Element element = (Element) getNode();

			addBytesToElement(element, value, context);
		}

		/**
		 * Unmarshals attributes from element and sets the member attributes.
		 * 
		 * @param attributes
		 *            the attributes of element.
		 * @param context
		 *            the unmarshal context.
		 * @throws MarshalException
		 *             if problem occurs.
		 */
		protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
			super.unmarshalAttributes(attributes, context);
			this.id_ = unmarshalIDAttribute(attributes, context, "Id");
		}

		/**
		 * Unmarshals the children of the DOMStructure.
		 * 
		 * @param context
		 *            the unmarshal context.
		 * @param element
		 *            the Element.
		 * @exception MarshalException
		 *                if exception occurs during unmarshalling.
		 */
		protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
			super.unmarshalElement(context, element);
			
			// The element text is decoded into the raw value bytes.
			this.value_ = getBytesFromElement(element);
		}
	}
}
