/*
 * Models an xenc DataReference, a URI that points to encrypted data, and differs from its
 * superclass only in element name and namespace. The DOM constructor rejects an element whose
 * unmarshalling leaves no URI. The direct constructor passes uri, id and transforms to the
 * superclass without checks.
 */
package iaik.xml.crypto.enc;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.DataReference;

import org.w3c.dom.Node;

public class DataReferenceImpl extends ReferenceTypeImpl implements
		DataReference {

	public DataReferenceImpl(DOMCryptoContext context, Node element)
	        throws MarshalException {
	    super(element);
	    if (context == null) {
	        throw new NullPointerException("Argument 'context' must not be null.");
	    }
	    unmarshal(context);
	    if (uri_ == null) {
	        throw new MarshalException("The content of element '" + element + "' is not complete.");
	    }
	}
	    
	public DataReferenceImpl(String uri, String id, List transforms) {
	    super(uri, id, transforms);
	}
	
	public String getLocalName() {
	    return "DataReference";
	}
	
	public String getNamespace() {
	    return "http://www.w3.org/2001/04/xmlenc#";
	}
	
}
