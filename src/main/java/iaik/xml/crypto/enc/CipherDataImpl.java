/*
 * Models an xenc CipherData element, which holds an inline CipherValue, a CipherReference, or both
 * once unmarshalling has stored each child it meets. It hands the cipher bytes to decryption code
 * as a stream. When both are set, the value wins: both getCipherData methods, getCipherText and
 * getChildStructures check cipherValue_ first. putChildStructure routes parsed children into the
 * two fields. cipherText_ is a side store that setCipherText fills only when there is no
 * CipherValue.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XencDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.enc.CipherData;
import javax.xml.crypto.enc.XMLDecryptContext;
import javax.xml.crypto.enc.XMLEncryptionException;

import org.w3c.dom.Node;

public class CipherDataImpl extends XencDOMStructure {

    protected CipherValueImpl cipherValue_;
    
    protected CipherReferenceImpl cipherReference_;
    
    /**
     * Bytes given to setCipherText while no CipherValue exists; getChildStructures never includes
     * them.
     */
    protected byte[] cipherText_;
    
    public CipherDataImpl(DOMCryptoContext context, Node element) 
        throws MarshalException {
        super(element);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        // At least one recognised child must have reached putChildStructure, otherwise the element
        // is rejected as incomplete.
        unmarshal(context);
        if (cipherValue_ == null && cipherReference_ == null) {
            throw new MarshalException("The content of element '" + element + "' is not complete.");
        }
    }
    
    public CipherDataImpl(CipherReferenceImpl reference) {
        if (reference == null) {
            throw new NullPointerException("Argument 'cipherReference' must not be null.");
        }
        cipherReference_ = reference;
    }
    
    public CipherDataImpl(CipherValueImpl value) {
        if (value == null) {
            throw new NullPointerException("Argument 'cipherValue' must not be null.");
        }
        cipherValue_ = value;
    }
    
    public String getLocalName() {
        return "CipherData";
    }
    
    public CipherData getCipherData() {
        if (cipherValue_ != null) {
            return cipherValue_;
        } else {
            return cipherReference_;
        }
    }
    
    /**
     * Returns the bytes of the CipherValue, or those that setCipherText stored while no
     * CipherValue was held. Without either this throws IllegalStateException.
     */
    public InputStream getCipherText() {
        // getValue is checked as well because a CipherValueImpl from the no-arg constructor holds
        // no bytes; in that case the stored cipherText_ is tried, and with neither an
        // IllegalStateException follows.
        if (cipherValue_ != null && cipherValue_.getValue() != null) {
            return cipherValue_.getValueStream();
        }
        if (cipherText_ != null) {
            return new ByteArrayInputStream(cipherText_);
        }
        throw new IllegalStateException();
    }

    /**
     * With a CipherValue present, the bytes go into it. Only the reference case keeps them in
     * this object.
     */
    public void setCipherText(byte[] cipherText) {
        if (cipherValue_ != null) {
            cipherValue_.setValue(cipherText);
        }
        else {
            cipherText_ = cipherText;
        }
    }

    /**
     * If a CipherValue exists, its stream is returned directly, and that stream is null when the
     * value holds no bytes. Otherwise the CipherReference is dereferenced through the decrypt
     * context. Only an OctetStreamData result can be turned into a stream; any other Data kind
     * ends in XMLEncryptionException.
     */
    public InputStream getCipherData(XMLDecryptContext decryptContext)
        throws XMLEncryptionException {
        if (cipherValue_ != null) {
            return cipherValue_.getValueStream();
        }
        Data data;
        try {
            // URI resolution failures and transform failures are both wrapped, so callers deal
            // with one checked exception type.
            data = cipherReference_.dereference(decryptContext);
        } catch (URIReferenceException e) {
            throw new XMLEncryptionException(e);
        } catch (TransformException e) {
            throw new XMLEncryptionException(e);
        }
        if (data instanceof OctetStreamData) {
            return ((OctetStreamData)data).getOctetStream();
        } else {
            throw new XMLEncryptionException("Failed to dereference CipherReference.");
        }
    }
    
    protected List getChildStructures() {
        // Adds exactly one child, with the value taking precedence, so an instance holding both
        // reports only its CipherValue.
        List r = super.getChildStructures();
        if (cipherValue_ != null) {
            r.add(cipherValue_);
        } else {
            r.add(cipherReference_);
        }
        return r;
    }
    
    protected void putChildStructure(DOMStructure child) throws MarshalException {
        // A child of any other type is left to the superclass alone; a second child of the same
        // type replaces the first.
        super.putChildStructure(child);
        if (child instanceof CipherReferenceImpl) {
            cipherReference_ = (CipherReferenceImpl)child;
        } else if (child instanceof CipherValueImpl) {
            cipherValue_ = (CipherValueImpl)child;
        }
    }
}
