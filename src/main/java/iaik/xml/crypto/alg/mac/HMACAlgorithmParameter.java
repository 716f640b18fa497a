package iaik.xml.crypto.alg.mac;

import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.enc.WrapInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class implements an algorithm parameter object for the HMAC algorithm. 
 */
public class HMACAlgorithmParameter extends AlgorithmParametersSpi {

	/**
	 * Bit count of the HMAC output; it stays 0 until one of the engineInit methods sets it.
	 */
	private int outputLength;
	
	/**
	 * Initializes this parameter object using the specified raw parameter. If p is not
	 * an instance of HMACParameterSpec an InvalidParameterSpecException is thrown.
	 */
	protected void engineInit(AlgorithmParameterSpec p)
			throws InvalidParameterSpecException {		
		if (p instanceof HMACParameterSpec) {
			// No range check is applied here; zero or negative lengths are stored as given.
			outputLength = ((HMACParameterSpec)p).getOutputLength();
		} else {
			throw new InvalidParameterSpecException();
		}
	}

	/**
	 * Initializes this parameter object using the XML encoded parameters in params.
	 * If params cannot be decoded an IOException is thrown. 
	 */
	protected void engineInit(byte[] params) throws IOException {
		// The null second argument is passed through to WrapInputStream as it stands.
		WrapInputStream in = new WrapInputStream(new ByteArrayInputStream(params), null);
		
		Document doc = null;
		try {		
			// Parser errors of all three kinds are rethrown as IOException, so callers only need
			// to handle IOException.
			doc = DOMUtils.parse(in, (String) null, (String) null, (XMLCryptoContext) null);			
		} catch (ParserConfigurationException ex) {
			throw new IOException("Failed to parse HMAC parameter. " + ex.getMessage());
		} catch (SAXException ex) {
			throw new IOException("Failed to parse HMAC parameter. " + ex.getMessage());
		} catch (IOException ex) {
			throw new IOException("Failed to parse HMAC parameter. " + ex.getMessage());
		}
		
		// The element is matched by local name in the XML Signature namespace, so it may sit
		// anywhere in the document.
		NodeList lengthElems = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "HMACOutputLength");
		// Zero matches, or more than one, is rejected rather than picking the first.
		if (lengthElems.getLength() != 1) {
			throw new IOException("Failed to parse HMAC parameter.");
		}
		Element lengthElem = (Element)lengthElems.item(0);
		// All text children are joined, so a value split across several text nodes is still read
		// whole.
		String outputLen = DOMUtils.getAllTextFromChildren(lengthElem);
		try {
			// Whitespace around the number is not trimmed, so a padded value such as " 128" throws
			// and is reported as a parse failure.
			outputLength = new Integer(outputLen).intValue();
		} catch (NumberFormatException ex) {
			throw new IOException("Failed to parse HMAC parameter. " + ex.getMessage());
		}
	}

	/**
	 * Initializes this parameter object using the parameters encoded in params and
	 * decodes them according to the specified decoding scheme. If the specified 
	 * decoding scheme is not supported or params cannot be decoded an 
	 * IOException is thrown.
	 */
	protected void engineInit(byte[] params, String format) throws IOException {
		// Only "XML" is accepted, in any letter case; a null format also ends up in the exception.
		if ("XML".equalsIgnoreCase(format)) {
			engineInit(params);
		} else {
			throw new IOException("Encoding format '" + format
					+ "' is not supported.");
		}
		
	}

	/**
	 * Returns a parameter specification which is a instance of paramSpec. If 
	 * paramSpec is not appropriate for the parameter an InvalidParameterSpecException
	 * is thrown. 
	 */
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
			throws InvalidParameterSpecException {
		// The spec class is looked up once and cached in a static field. The test passes when the
		// requested class is HMACParameterSpec or one of its supertypes, such as
		// AlgorithmParameterSpec.
		if (paramSpec.isAssignableFrom((hmacSpecClass==null) ? (hmacSpecClass = loadClass("javax.xml.crypto.dsig.spec.HMACParameterSpec")):hmacSpecClass)) {
			// A new spec is built on every call from the stored length.
			HMACParameterSpec spec = new HMACParameterSpec(outputLength);
			return spec;		
			
		} else {
			throw new InvalidParameterSpecException();
		}
	}

	/**
	 * Returns the parameters of the parameter object in their primary encoding format (XML).
	 */
	protected byte[] engineGetEncoded() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Writer writer = new OutputStreamWriter(out, "UTF8");
		// For example, 128 encodes to an HMACOutputLength element holding the text 128, in the XML
		// Signature namespace. engineInit(byte[]) reads this form back.
		writer.write("<HMACOutputLength xmlns=\"" + XMLSignature.XMLNS + "\">" + outputLength + "</HMACOutputLength>");
		writer.flush();
		return out.toByteArray();
	}

	/**
	 * Returns the parameters of the parameter object in the specified encoding scheme.
	 * If the specified format is not supported an IOException is thrown.
	 */
	protected byte[] engineGetEncoded(String format) throws IOException {
		if ("XML".equalsIgnoreCase(format)) {
			return engineGetEncoded();
		} else {
			throw new IOException("Encoding format '" + format
					+ "' is not supported.");
		}
	}

	/**
	 * Returns a string representation of the parameters.
	 */
	protected String engineToString() {
		// No separator is placed between the inherited text and the length.
		return super.toString() + "OutputLength=" + outputLength;
	}
	
//------------------------------------------------------------------------------------------------
// static section
//------------------------------------------------------------------------------------------------
	
	static Class hmacSpecClass;
	
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException ex) {
			// A missing spec class is reported as an Error, so callers cannot handle it as a
			// checked exception.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
	
	
}
