package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Iterates over the nodes of a subtree in document order, as an XPath node-set: each element is
 * followed by its attributes (including its namespace declarations, which stand for its namespace
 * nodes), then by its content. Document type nodes are skipped; entity references and document
 * fragments are not returned, but their children are.
 */
public class Traverser implements Iterator {

  /** Whether the attributes of elements are returned */
  protected boolean attributes_;

  /** Whether comment nodes are returned */
  protected boolean comments_;

  /** The root of the subtree being walked; <code>null</code> when it is done */
  protected Node root_;

  /** The last node of the tree reached; <code>null</code> before the root */
  protected Node current_;

  /** The attributes of the current element still to be returned */
  protected NamedNodeMap attrs_;

  /** The index of the next attribute in <code>attrs_</code> */
  protected int attrIndex_;

  /** The next node to return, if already found */
  protected Node next_;

  /**
   * Creates a traverser over the subtree at a node.
   *
   * @param root       the root of the subtree, returned first (unless it is of a kind not returned)
   * @param attributes whether the attributes of elements are returned
   * @param comments   whether comment nodes are returned
   */
  public Traverser(Node root, boolean attributes, boolean comments) {
    attributes_ = attributes;
    comments_ = comments;
    start(root);
  }

  /**
   * Starts walking the subtree at a node.
   *
   * @param root the root of the subtree
   */
  protected void start(Node root) {
    root_ = root;
    current_ = null;
    attrs_ = null;
  }

  /**
   * Finds the next node of the current subtree.
   *
   * @return the node, or <code>null</code> if the subtree is done
   */
  protected Node fetch() {
    while (root_ != null) {
      // An element's attributes are returned right after it and before its first child.
      if (attrs_ != null && attrIndex_ < attrs_.getLength()) {
        return attrs_.item(attrIndex_++);
      }
      attrs_ = null;
      // A null current_ means the root has not been reached yet.
      Node n = (current_ == null) ? root_ : following(current_);
      if (n == null) {
        // Clearing root_ marks the subtree as done, so later calls return null without walking
        // again.
        root_ = null;
        return null;
      }
      current_ = n;
      switch (n.getNodeType()) {
        case Node.ELEMENT_NODE:
          if (attributes_) {
            attrs_ = n.getAttributes();
            attrIndex_ = 0;
          }
          return n;
        case Node.COMMENT_NODE:
          if (comments_) {
            return n;
          }
          break;
        case Node.DOCUMENT_TYPE_NODE:
        // These nodes are not returned, but following still descends into entity references and
        // fragments.
        case Node.ENTITY_REFERENCE_NODE:
        case Node.DOCUMENT_FRAGMENT_NODE:
          break;
        default:
          return n;
      }
    }
    return null;
  }

  /**
   * Returns the node following <code>n</code> in document order within the subtree, not counting
   * attributes.
   */
  private Node following(Node n) {
    short type = n.getNodeType();
    // Children of attributes and document types are never walked.
    if (type != Node.ATTRIBUTE_NODE && type != Node.DOCUMENT_TYPE_NODE && n.getFirstChild() != null) {
      return n.getFirstChild();
    }
    // The climb stops at the root, so the root's own siblings are never visited.
    for (; n != root_; n = n.getParentNode()) {
      if (n.getNextSibling() != null) {
        return n.getNextSibling();
      }
    }
    return null;
  }

  public boolean hasNext() {
    // next_ caches the fetched node, so repeated hasNext calls do not advance.
    if (next_ == null) {
      next_ = fetch();
    }
    return next_ != null;
  }

  public Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    Node n = next_;
    next_ = null;
    return n;
  }
}
