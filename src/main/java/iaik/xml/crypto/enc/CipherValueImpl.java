/*
 * Holds the raw cipher bytes of an xenc CipherValue element. The bytes come from a parsed DOM
 * node, an input stream read to its end, setValue, or appendValue after the element has been
 * marshalled. Marshalling writes them into the element with addBytesToElement. The no-arg
 * constructor leaves value null, so the element can be marshalled empty and filled in later.
 */
package iaik.xml.crypto.enc;

import iaik.xml.crypto.dom.XencDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.enc.CipherValue;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CipherValueImpl extends XencDOMStructure implements CipherValue {

    /**
     * Null until bytes are supplied. getValue returns a copy, but setValue and getValueStream
     * share this array directly.
     */
    byte[] value = null;
    
    public CipherValueImpl(DOMCryptoContext context, Node element)
        throws MarshalException {
        super(element);
        if (context == null) {
            throw new NullPointerException("Argument 'context' must not be null");
        }
        unmarshal(context);
        if (value == null) {
            throw new MarshalException("The content of element '" + element + "' is not complete.");
        }
    }
    
    public CipherValueImpl() {
    }
    
    public CipherValueImpl(InputStream cipherValueStream) {
        if (cipherValueStream == null) {
            throw new NullPointerException("Argument 'cipherValueStream' must not be null.");
        }
        // Reads in 1024-byte chunks until read returns -1. For example, a 2500-byte stream that
        // fills each buffer takes reads of 1024, 1024 and 452. An IOException is rethrown
        // unchecked as IllegalArgumentException.
        byte[] buffer = new byte[1024];
        int read;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            while ((read = cipherValueStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        value = out.toByteArray();
    }
    
    public String getLocalName() {
        return "CipherValue";
    }

    public byte[] getValue() {
        return value != null ? (byte[])value.clone() : null;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
    
    public InputStream getValueStream() {
        return value != null ? new ByteArrayInputStream(value) : null;
    }
    
    protected Element marshalElement(
            DOMCryptoContext context,
            Node parent,
            Node nextSibling)
            throws MarshalException {
        Element element = super.marshalElement(context, parent, nextSibling);
        // A null value leaves the element empty so that appendValue can fill it later.
        if (value != null) {
            addBytesToElement(element, value, context);
        }
        return element;
    }
    
    protected void unmarshalElement(DOMCryptoContext context, Element element)
        throws MarshalException {
        super.unmarshalElement(context, element);
        value = getBytesFromElement(element);                
    }
    
    public void appendValue(DOMCryptoContext context, byte[] value)
        throws MarshalException {
        // A state_ below 1 is reported as not yet marshalled, and a value can be appended only
        // once. The bytes are then both stored and written into the existing node.
        if (state_ < 1) {
            throw new MarshalException("Element hasn't been marshaled yet.");
        }
        if (this.value != null) {
            throw new MarshalException("Digest value has already been appended.");
        }
        this.value = value; 
        addBytesToElement((Element)getNode(), value, context);
    }

}
