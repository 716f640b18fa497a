package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;

import org.w3c.dom.Node;

/**
 * The <code>Transforms</code> element: a non-empty list of Transforms, applied in order.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class TransformsType extends XmldsigDOMStructure {

  /**
   * The transforms.
   */
  protected List transforms_;

  /**
   * Creates the structure for a node; the subclass creates <code>transforms_</code> and
   * unmarshals.
   *
   * @param node the Transforms element
   */
  public TransformsType(Node node) {
    // transforms_ stays null here. The subclass must create it before calling unmarshal, or
    // putChildStructure fails.
    super(node);
  }

  /**
   * Unmarshals a Transforms element.
   *
   * @param context the unmarshal context
   * @param node the Transforms element
   * @throws MarshalException if it holds no Transform
   */
  public TransformsType(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    // Created before unmarshal(), because putChildStructure appends each Transform to it.
    transforms_ = new ArrayList();
    unmarshal(context);
    // A Transforms element needs at least one Transform.
    if (transforms_.isEmpty()) {
      throw new MarshalException("The content of element '" + node.getLocalName() + "' is not complete.");
    }
  }

  /**
   * Creates a Transforms element.
   *
   * @param transforms the Transforms (this library's), not empty
   */
  public TransformsType(List transforms) {
    transforms_ = Utils.copyList(transforms, Transform.class, "transforms", false, false);
  }

  public String getLocalName() {
    return "Transforms";
  }

  /**
   * Returns the Transforms.
   *
   * @return an unmodifiable list of Transforms
   */
  public List getTransforms() {
    // This is a read-only view of the live list, in the order the transforms are applied.
    return Collections.unmodifiableList(transforms_);
  }

  protected List getChildStructures() {
    List structures = super.getChildStructures();
    structures.addAll(transforms_);
    return structures;
  }

  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    // Only Transform children are kept, in document order, which is their application order.
    if (child instanceof Transform) {
      transforms_.add(child);
    }
  }
}
