package iaik.xml.crypto.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;

/**
 * A node-set, as the result of a transform or the input of a canonicalization.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class DOMNodeSetData implements NodeSetData {

  /**
   * The nodes, in document order.
   */
  protected List nodes_ = new ArrayList();

  /**
   * Creates a node-set holding the nodes of the iterator.
   *
   * @param nodes the nodes
   */
  public DOMNodeSetData(Iterator nodes) {
    // Read out at once into a list, so the set can be iterated many times; an empty iterator gives
    // an empty set.
    while (nodes.hasNext()) {
      nodes_.add(nodes.next());
    }
  }

  public Iterator iterator() {
    return nodes_.iterator();
  }
}
