package iaik.xml.filter.impl.dsig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The node filter of the XML-Signature XPath transform: an Iterator over those input nodes for
 * which the XPath expression, evaluated as a boolean with the node as context node, is true. The
 * input is filtered when the sieve is built; the input order is kept. Unless the expression asks
 * for the context position or size, it is evaluated once as
 * <code>(//. | //@* | //namespace::*)[boolean(expr)]</code>, which selects the same nodes.
 * <p>
 * The expression is evaluated with the JDK's XPath implementation. The function
 * <code>here()</code> is supported when the element bearing the expression is known.
 */
public class XPathSieve implements Iterator {

  /** String literals (kept as they are) or a call of <code>here()</code>. */
  private static final Pattern HERE_ = Pattern.compile("(\"[^\"]*\"|'[^']*')|(?<![\\w.:-])here\\s*\\(\\s*\\)");

  /** Calls of <code>position()</code> or <code>last()</code>. */
  private static final Pattern POSITION_ = Pattern.compile("\\b(position|last)\\s*\\(");

  /** The nodes passing the filter. */
  private final Iterator output_;

  /**
   * Filters the input nodes.
   *
   * @param input
   *          the input nodes (DOM nodes of one document)
   * @param xpath
   *          the XPath expression
   * @param xpathElement
   *          the element bearing the expression (for its in-scope namespaces and
   *          <code>here()</code>), or <code>null</code>
   * @param nsMap
   *          prefix to namespace URI mappings, or <code>null</code>
   * @param ctx
   *          the crypto context
   * @throws XPathException
   *           if the expression cannot be compiled or evaluated
   */
  public XPathSieve(Iterator input, String xpath, Node xpathElement, Map nsMap, XMLCryptoContext ctx)
      throws XPathException {
    List out = new ArrayList();
    try {
      // position() and last() in the combined form below would see the position in, and the size
      // of, the whole-tree node-set instead of 1, so such expressions take this node-by-node path.
      // A match inside a string literal only costs the slower path.
      if (POSITION_.matcher(xpath).find()) {
        // context position and size must be 1: evaluate node by node
        XPathExpression expr = compile(xpath, xpathElement, nsMap);
        while (input.hasNext()) {
          Node node = (Node) input.next();
          // An XPath text node is the first of a run of adjacent text and CDATA nodes, so a later
          // node of the run is evaluated as that first one.
          if (((Boolean) expr.evaluate(xpathNode(node), XPathConstants.BOOLEAN)).booleanValue()) {
            out.add(node);
          }
        }
      } else if (input.hasNext()) {
        // the same in one evaluation over the whole tree (the JDK rebuilds its model per call)
        Node first = (Node) input.next();
        // The absolute paths reach the root of the first node's document, so all input nodes must
        // belong to that document. The union holds every node of the tree, and each is tested with
        // the expression as the predicate.
        NodeList result = (NodeList) compile("(//. | //@* | //namespace::*)[boolean(" + xpath + ")]",
            xpathElement, nsMap).evaluate(first, XPathConstants.NODESET);
        // Lookup is by identity, so membership does not depend on how a DOM implementation defines
        // equals and hashCode.
        Set selected = Collections.newSetFromMap(new IdentityHashMap());
        for (int i = 0; i < result.getLength(); i++) {
          selected.add(result.item(i));
        }
        // Starts with the node already taken for the evaluation, then drains the rest of the
        // input.
        for (Node node = first; node != null; node = input.hasNext() ? (Node) input.next() : null) {
          // The result holds the first node of a text run, so later nodes of the run are looked up
          // through it.
          if (selected.contains(xpathNode(node))) {
            out.add(node);
          }
        }
      }
    } catch (XPathExpressionException e) {
      throw new XPathException("Cannot evaluate XPath \"" + xpath + "\": " + e.getMessage(), e);
    }
    output_ = out.iterator();
  }

  /**
   * Gives the DOM node that stands for a node in the XPath data model: adjacent text and CDATA
   * nodes make one XPath text node, for which XPath results hold the first of them.
   */
  static Node xpathNode(Node node) {
    // Example: sibling text "a", CDATA "b" and text "c" all map to the "a" node. A text node
    // preceded by an element maps to itself.
    while (isText(node) && isText(node.getPreviousSibling())) {
      node = node.getPreviousSibling();
    }
    return node;
  }

  private static boolean isText(Node node) {
    return node != null && (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE);
  }

  /**
   * Compiles an XPath expression of a signature transform with the JDK's XPath implementation.
   *
   * @param xpath
   *          the expression
   * @param xpathElement
   *          the element bearing it (namespace context and <code>here()</code>), or
   *          <code>null</code>
   * @param nsMap
   *          prefix to namespace URI mappings, taking precedence over the element's, or
   *          <code>null</code>
   * @return the compiled expression
   * @throws XPathException
   *           if the expression is not valid
   */
  static XPathExpression compile(String xpath, final Node xpathElement, final Map nsMap)
      throws XPathException {
    // A new XPath is made per call. newDefaultInstance gives the JDK's built-in implementation,
    // whatever factory is configured.
    XPath xp = XPathFactory.newDefaultInstance().newXPath();
    xp.setNamespaceContext(new NamespaceContext() {
      public String getNamespaceURI(String prefix) {
        // The order is nsMap first, then the namespaces in scope at the element, then the fixed
        // binding of the xml prefix.
        String uri = (nsMap != null) ? (String) nsMap.get(prefix) : null;
        if (uri == null && xpathElement != null) {
          // lookupNamespaceURI takes null, not "", for the default namespace.
          uri = xpathElement.lookupNamespaceURI(prefix.length() == 0 ? null : prefix);
        }
        if (uri == null && XMLConstants.XML_NS_PREFIX.equals(prefix)) {
          uri = XMLConstants.XML_NS_URI;
        }
        // An unbound prefix gives NULL_NS_URI, as the NamespaceContext contract asks.
        return (uri != null) ? uri : XMLConstants.NULL_NS_URI;
      }

      public String getPrefix(String namespaceURI) {
        // Only prefix-to-URI lookup is provided; reverse lookups throw.
        throw new UnsupportedOperationException();
      }

      public Iterator getPrefixes(String namespaceURI) {
        throw new UnsupportedOperationException();
      }
    });
    String expr = xpath;
    if (xpathElement != null) {
      // here() is the element bearing the expression; it is bound as the variable $here
      xp.setXPathVariableResolver(name -> "here".equals(name.getLocalPart()) ? xpathElement : null);
      // Literals are matched too and copied unchanged, so "here()" inside quotes stays as it is.
      // The lookbehind keeps names such as my-here() or x:here() from matching. Example:
      // count(here()/..) = 1 becomes count($here/..) = 1.
      Matcher m = HERE_.matcher(xpath);
      StringBuffer sb = new StringBuffer();
      while (m.find()) {
        // quoteReplacement keeps a $ or \ inside a literal from being read as a group reference.
        // The replacement \$here yields the text $here, since a bare $ would start a group
        // reference.
        m.appendReplacement(sb, (m.group(1) != null) ? Matcher.quoteReplacement(m.group(1)) : "\\$here");
      }
      expr = m.appendTail(sb).toString();
    }
    try {
      return xp.compile(expr);
    } catch (XPathExpressionException e) {
      // The message quotes the expression as given, not the rewritten one.
      throw new XPathException("Cannot compile XPath \"" + xpath + "\": " + e.getMessage(), e);
    }
  }

  public boolean hasNext() {
    return output_.hasNext();
  }

  public Object next() {
    return output_.next();
  }
}
