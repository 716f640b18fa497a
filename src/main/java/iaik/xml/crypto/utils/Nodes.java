package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers converting between lists of nodes and <code>NodeList</code>s.
 */
public final class Nodes {

  private Nodes() {
  }

  /**
   * Returns a <code>NodeList</code> view of a list of nodes.
   *
   * @param nodes the nodes (elements, text or any other kind)
   * @return the node list; it reflects later changes of <code>nodes</code>
   */
  public static NodeList nodeList(final List nodes) {
    // The view holds no copy of nodes, so its length and items follow any later change to the
    // list.
    return new NodeList() {
      public Node item(int index) {
        // An index out of range gives null rather than throwing, as a NodeList must.
        return (index < 0 || index >= nodes.size()) ? null : (Node) nodes.get(index);
      }

      public int getLength() {
        return nodes.size();
      }
    };
  }

  /**
   * Returns an iterator over the nodes of a <code>NodeList</code>, taken when called, so that later
   * changes of a live node list do not affect it.
   *
   * @param nodeList the node list
   * @return the iterator
   */
  public static Iterator iterator(NodeList nodeList) {
    List nodes = new ArrayList(nodeList.getLength());
    for (int i = 0; i < nodeList.getLength(); i++) {
      nodes.add(nodeList.item(i));
    }
    return nodes.iterator();
  }
}
