/*
 * Translates RSA-OAEP parameters for XML Encryption between three forms: an RSAOAEPParameterSpec,
 * an XML encoding made of a DigestMethod element and an OAEPparams element, and the two fields
 * that hold the digest method and the OAEP label. Either init method fills the fields, and
 * engineGetParameterSpec and engineGetEncoded read them back, so both fields may be null until an
 * init call has set them. A missing digest method is reported as SHA-1 in the spec but left out of
 * the encoding.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.enc.spec.OAEPParamsImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RSAOAEPAlgorithmParameter extends AlgorithmParametersSpi {

	/**
	 * Digest method used by OAEP; null when none has been given.
	 */
	protected DigestMethodImpl digestMethod_;

	/**
	 * OAEP label (OAEPparams); null when the spec or the XML carried none.
	 */
	protected OAEPParamsImpl oaepParams_;

	protected void engineInit(AlgorithmParameterSpec params) throws InvalidParameterSpecException {
		if (!(params instanceof RSAOAEPParameterSpec))
			throw new InvalidParameterSpecException(RSAOAEPParameterSpec.class.getName()+" expected.");
		// The cast requires the spec's DigestMethod to be a DigestMethodImpl; any other
		// implementation fails here with a ClassCastException.
		digestMethod_ = (DigestMethodImpl) ((RSAOAEPParameterSpec) params).getDigestMethod();
		byte[] oaepParams = ((RSAOAEPParameterSpec) params).getOAEPParams();
		if (oaepParams != null) {
			oaepParams_ = new OAEPParamsImpl(oaepParams);
		}
	}

	protected void engineInit(byte[] stream) throws IOException {
		// The raw bytes are parsed as XML through a WrapInputStream, and each of the three parse
		// failures is rethrown as an IOException that keeps the original message.
		WrapInputStream filteredStream = new WrapInputStream(new ByteArrayInputStream(stream), null);
		Document document;
		try {
			document = DOMUtils.parse(filteredStream, null, null, (XMLCryptoContext)null);
		}
		catch (ParserConfigurationException ex) {
			throw new IOException("Failed to parse RSAOAEP parameter. "+ex.getMessage());
		}
		catch (SAXException ex) {
			throw new IOException("Failed to parse RSAOAEP parameter. "+ex.getMessage());
		}
		catch (IOException ex) {
			throw new IOException("Failed to parse RSAOAEP parameter. "+ex.getMessage());
		}
		// unmarshal DigestMethod and OAEPparams:
		try {
			DOMCryptoContext context = new DOMCryptoContext();
			// Elements are found by namespace and local name anywhere in the document; a field is
			// set only when exactly one such element exists, so zero or several matches leave it
			// unchanged.
			NodeList digestMethodNodes = document.getElementsByTagNameNS(XMLSignature.XMLNS, "DigestMethod");
			if (digestMethodNodes.getLength() == 1) {
				// DOMStructure.getInstance builds the matching object from the element, and the
				// result is cast to the implementation class the field expects.
				digestMethod_ = (DigestMethodImpl)DOMStructure.getInstance(digestMethodNodes.item(0), context);
			}
			NodeList oaepParamsNodes = document.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "OAEPparams");
			if (oaepParamsNodes.getLength() == 1) {
				oaepParams_ = (OAEPParamsImpl)DOMStructure.getInstance(oaepParamsNodes.item(0), context);
			}
		}
		catch (MarshalException ex) {
			throw new IOException("Failed to unmarshal RSAOAEP parameters. "+ex.getMessage());
		}
	}

	protected void engineInit(byte[] stream, String format) throws IOException {
		// XML is the only accepted format and is matched without regard to case, so "xml" works
		// too; any other name, null included, raises an IOException.
		if ("XML".equalsIgnoreCase(format)) {
			engineInit(stream);
		}
		else {
			throw new IOException("Encoding format '"+format+"' is not supported.");
		}
	}

	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
		// The requested class must be RSAOAEPParameterSpec or a supertype of it, such as
		// EncryptionMethodParameterSpec.
		if (paramSpec.isAssignableFrom(RSAOAEPParameterSpec.class)) {
			DigestMethodImpl digestMethod = null;
			try {
				// Without a digest method the spec defaults to SHA-1, for example after an init
				// from XML that had no DigestMethod element.
				digestMethod = (digestMethod_ != null) ? digestMethod_ : new DigestMethodImpl(DigestMethod.SHA1, null);
			}
			catch (NoSuchAlgorithmException ex) {
				throw new InvalidParameterSpecException(ex.getMessage());
			}
			catch (InvalidAlgorithmParameterException ex) {
				throw new InvalidParameterSpecException(ex.getMessage());
			}
			// The one-argument constructor is used when no label is present.
			if (oaepParams_ == null) {
				return new RSAOAEPParameterSpec(digestMethod);
			}
			else {
				return new RSAOAEPParameterSpec(digestMethod, oaepParams_.getParams());
			}
		}
		throw new InvalidParameterSpecException();
	}

	protected byte[] engineGetEncoded() throws IOException {
		// There is nothing to encode when neither field is set, so null is returned instead of an
		// empty array.
		if (digestMethod_ == null && oaepParams_ == null) {
			return null;
		}

		try {
			Document document = DOMUtils.newDocument(Boolean.TRUE, null, null);
			DOMCryptoContext context = new DOMCryptoContext();
			// Marshalling needs a parent node; this element serves only as that parent, and each
			// marshalled node is then serialized on its own.
			Element dummy = document.createElementNS("", "Dummy");
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// With the declaration omitted, both serialized elements are written one after the
			// other into the same stream, giving OAEPparams followed by DigestMethod with no
			// shared root element.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			Node mNode;
			if (oaepParams_ != null) {
				mNode = oaepParams_.marshal(context, dummy, null);
				transformer.transform(new DOMSource(mNode), new StreamResult(stream));
			}
			if (digestMethod_ != null) {
				mNode = digestMethod_.marshal(context, dummy, null);
				transformer.transform(new DOMSource(mNode), new StreamResult(stream));
			}
			return stream.toByteArray();
		}
		catch (Exception ex) {
			throw new IOException("Failed to marshal RSAOAEP parameters."+ex.getMessage());
		}
	}

	protected byte[] engineGetEncoded(String format) throws IOException {
		if ("XML".equalsIgnoreCase(format)) {
			return engineGetEncoded();
		}
		else {
			throw new IOException("Encoding format '"+format+"' is not supported.");
		}
	}

	/**
	 * Falls back to Object's default string, which does not describe the parameters.
	 */
	protected String engineToString() {
		return super.toString();
	}
}
