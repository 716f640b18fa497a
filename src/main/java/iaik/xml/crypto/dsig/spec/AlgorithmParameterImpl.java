/*
 * Abstract base for algorithm parameter objects kept as DOM structures, built either empty for
 * marshalling or around an existing node for unmarshalling.
 */
package iaik.xml.crypto.dsig.spec;

import iaik.xml.crypto.dom.DOMStructure;

import javax.xml.crypto.MarshalException;

import org.w3c.dom.Node;

public abstract class AlgorithmParameterImpl extends DOMStructure {
    protected AlgorithmParameterImpl() {

    }

    protected AlgorithmParameterImpl(Node node) {
        super(node);
    }

    public void setParentStructure(DOMStructure parent) throws MarshalException {
        super.setParentStructure(parent);
    }
}
