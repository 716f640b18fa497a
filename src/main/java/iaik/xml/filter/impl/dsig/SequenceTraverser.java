package iaik.xml.filter.impl.dsig;

import java.util.Iterator;

import org.w3c.dom.Node;

/**
 * Iterates over the subtrees of a sequence of nodes in turn, each as a {@link Traverser} does; for
 * instance the node-set of some sibling nodes.
 */
public class SequenceTraverser extends Traverser {

  /** The roots of the subtrees still to be walked */
  protected Iterator nodes_;

  /**
   * Creates a traverser over the subtrees of the given nodes.
   *
   * @param nodes      the roots of the subtrees, in order
   * @param attributes whether the attributes of elements are returned
   * @param comments   whether comment nodes are returned
   */
  public SequenceTraverser(Iterator nodes, boolean attributes, boolean comments) {
    // With a null root the first fetch returns null at once, which makes fetch below start the
    // first subtree.
    super(null, attributes, comments);
    nodes_ = nodes;
  }

  protected Node fetch() {
    Node n = super.fetch();
    // This is a loop because a subtree may yield nothing, for instance a lone comment when
    // comments are off.
    while (n == null && nodes_.hasNext()) {
      start((Node) nodes_.next());
      n = super.fetch();
    }
    return n;
  }
}
