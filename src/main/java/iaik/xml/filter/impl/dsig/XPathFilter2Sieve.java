package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The node filter of the XPath Filter 2.0 transform: an Iterator over those input nodes that are in
 * the filter node-set. Each expression is evaluated as a node-set with the root of the input
 * document as context node; a selected node stands for its whole subtree (with attributes and
 * namespace declarations). Starting from the whole document, each filter intersects, subtracts or
 * unites its subtrees in turn. The input is filtered when the sieve is built; the input order is
 * kept.
 */
public class XPathFilter2Sieve implements Iterator {

  /** The nodes passing the filter. */
  private final Iterator output_;

  /**
   * Filters the input nodes.
   *
   * @param input
   *          the input nodes (DOM nodes of one document, in document order)
   * @param xpathTypes
   *          the {@link XPathType}s, applied in order
   * @param xpathElements
   *          for each XPathType the element bearing it (for its in-scope namespaces and
   *          <code>here()</code>); an entry or the list may be <code>null</code>
   * @param ctx
   *          the crypto context
   * @throws XPathException
   *           if an expression cannot be compiled or evaluated
   */
  public XPathFilter2Sieve(Iterator input, List xpathTypes, List xpathElements, XMLCryptoContext ctx)
      throws XPathException {
    // The input is read in full first, because every expression is evaluated before any node is
    // filtered.
    List nodes = new ArrayList();
    while (input.hasNext()) {
      nodes.add(input.next());
    }
    List out = new ArrayList();
    // Empty input gives empty output without evaluating any expression.
    if (!nodes.isEmpty()) {
      Node first = (Node) nodes.get(0);
      // The document is taken from the first node alone, so all input nodes must share it.
      Node root = (first.getNodeType() == Node.DOCUMENT_NODE) ? first : first.getOwnerDocument();
      int n = xpathTypes.size();
      Set[] selected = new Set[n];
      XPathType.Filter[] filters = new XPathType.Filter[n];
      for (int i = 0; i < n; i++) {
        XPathType type = (XPathType) xpathTypes.get(i);
        Node element = (xpathElements != null && i < xpathElements.size()) ? (Node) xpathElements.get(i) : null;
        NodeList result;
        try {
          result = (NodeList) XPathSieve.compile(type.getExpression(), element, type.getNamespaceMap())
              .evaluate(root, XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
          throw new XPathException("Cannot evaluate XPath \"" + type.getExpression() + "\": " + e.getMessage(), e);
        }
        // An identity set matches the exact node objects, without relying on equals of the DOM
        // implementation.
        selected[i] = Collections.newSetFromMap(new IdentityHashMap());
        for (int j = 0; j < result.getLength(); j++) {
          selected[i].add(result.item(j));
        }
        filters[i] = type.getFilter();
      }
      for (Iterator it = nodes.iterator(); it.hasNext();) {
        Node node = (Node) it.next();
        boolean in = true;
        // Filters are applied in order. With subtract A then union B, a node under both is first
        // removed and then added back, so it is kept.
        for (int i = 0; i < n; i++) {
          // A union can only add nodes, and intersect or subtract can only remove them, so those
          // two are skipped once the node is out.
          if (filters[i] == XPathType.Filter.UNION) {
            in = in || inSubtrees(node, selected[i]);
          } else if (in) {
            in = inSubtrees(node, selected[i]) == (filters[i] == XPathType.Filter.INTERSECT);
          }
        }
        if (in) {
          out.add(node);
        }
      }
    }
    output_ = out.iterator();
  }

  /**
   * Tells whether a node is in the subtree of one of the selected nodes, i.e. whether it or one of
   * its ancestors (the owner element for an attribute) is selected.
   */
  private static boolean inSubtrees(Node node, Set selected) {
    // An attribute's parent node is null in DOM, so the walk moves from an attribute to its owner
    // element.
    for (Node n = XPathSieve.xpathNode(node); n != null; n = (n.getNodeType() == Node.ATTRIBUTE_NODE) ? ((Attr) n).getOwnerElement() : n.getParentNode()) {
      if (selected.contains(n)) {
        return true;
      }
    }
    return false;
  }

  public boolean hasNext() {
    return output_.hasNext();
  }

  public Object next() {
    return output_.next();
  }
}
