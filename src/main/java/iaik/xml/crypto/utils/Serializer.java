package iaik.xml.crypto.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes a list of nodes as UTF-8 encoded XML without an XML declaration, for instance the
 * plaintext of an XML Encryption. Each element of the list is written with declarations of all
 * namespaces in scope at it, so that it parses on its own and, put back under its parent (or a
 * copy of its parent's start tag), means the same. Namespaces an element uses but does not
 * declare are declared where they are used.
 */
public class Serializer {

  /** The nodes to write */
  protected NodeList nodes_;

  /** The stream to write to */
  protected OutputStream out_;

  /**
   * Creates a serializer.
   *
   * @param nodes the nodes to write, in order
   * @param out   the stream to write to; it is not closed
   */
  public Serializer(NodeList nodes, OutputStream out) {
    nodes_ = nodes;
    out_ = out;
  }

  /**
   * Writes the nodes.
   *
   * @exception IOException if writing fails
   */
  public void serialize() throws IOException {
    // The writer is flushed but never closed, so the caller's stream stays open.
    Writer w = new OutputStreamWriter(out_, "UTF-8"); //$NON-NLS-1$
    for (int i = 0; i < nodes_.getLength(); i++) {
      Node n = nodes_.item(i);
      // The namespaces in scope at the parent in the source document are passed, so each top
      // element redeclares all of them and can be parsed on its own.
      write(w, n, DOMUtils.getInScopeNamespaces(n.getParentNode()), true);
    }
    w.flush();
  }

  /**
   * Writes a node and its subtree.
   *
   * @param ns  the namespaces in scope at the parent: in the output or, if <code>top</code>, in
   *            the document
   * @param top whether the node is one of the list
   */
  private void write(Writer w, Node n, Map ns, boolean top) throws IOException {
    switch (n.getNodeType()) {
      case Node.ELEMENT_NODE:
        // the declarations to write: at the top all in scope, then the element's own
        Map decl = top ? new LinkedHashMap(ns) : new LinkedHashMap();
        NamedNodeMap attrs = n.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
          String name = attrs.item(i).getNodeName();
          // "xmlns" has 5 characters and "xmlns:" has 6, so "xmlns" maps to the empty key (the
          // default namespace) and "xmlns:ds" maps to "ds".
          if (name.equals("xmlns") || name.startsWith("xmlns:")) { //$NON-NLS-1$ //$NON-NLS-2$
            decl.put(name.length() == 5 ? "" : name.substring(6), attrs.item(i).getNodeValue()); //$NON-NLS-1$
          }
        }
        Map own = DOMUtils.ownNamespaces((Element) n);
        for (Iterator it = own.entrySet().iterator(); it.hasNext();) {
          Map.Entry e = (Map.Entry) it.next();
          // A declaration on this element, or one copied from the parent at the top, overrides
          // what is in scope at the parent.
          Object uri = decl.containsKey(e.getKey()) ? decl.get(e.getKey()) : ns.get(e.getKey());
          // An unbound default prefix counts as bound to "". An element in no namespace therefore
          // needs no xmlns="", while any other missing or differing binding adds a declaration.
          if (!e.getValue().equals(uri == null && "".equals(e.getKey()) ? "" : uri)) { //$NON-NLS-1$ //$NON-NLS-2$
            decl.put(e.getKey(), e.getValue());
          }
        }
        w.write('<');
        w.write(n.getNodeName());
        // Declarations are written before the other attributes, in LinkedHashMap order: the copied
        // in-scope ones first, then the added ones.
        for (Iterator it = decl.entrySet().iterator(); it.hasNext();) {
          Map.Entry e = (Map.Entry) it.next();
          String prefix = (String) e.getKey();
          attribute(w, prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix, (String) e.getValue()); //$NON-NLS-1$ //$NON-NLS-2$
        }
        for (int i = 0; i < attrs.getLength(); i++) {
          Attr a = (Attr) attrs.item(i);
          // Source namespace attributes were already written from decl, and writing them again
          // would duplicate attributes.
          if (!a.getName().equals("xmlns") && !a.getName().startsWith("xmlns:")) { //$NON-NLS-1$ //$NON-NLS-2$
            attribute(w, a.getName(), a.getValue());
          }
        }
        w.write('>');
        Map inner = ns;
        // The map is copied only when this element declares something, so children see ns plus
        // exactly what was written here.
        if (!decl.isEmpty()) {
          inner = new LinkedHashMap(ns);
          inner.putAll(decl);
        }
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
          write(w, c, inner, false);
        }
        w.write("</"); //$NON-NLS-1$
        w.write(n.getNodeName());
        w.write('>');
        break;
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        // CDATA sections are written as escaped text, which parses back to the same characters.
        escape(w, n.getNodeValue(), false);
        break;
      case Node.COMMENT_NODE:
        w.write("<!--" + n.getNodeValue() + "-->"); //$NON-NLS-1$ //$NON-NLS-2$
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        String data = n.getNodeValue();
        w.write("<?" + n.getNodeName() + ((data == null || data.length() == 0) ? "" : " " + data) + "?>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        break;
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
      case Node.ENTITY_REFERENCE_NODE:
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
          // Children of these nodes are written in place with the same top flag, so elements
          // directly under them still get the full declarations.
          write(w, c, ns, top);
        }
        break;
      // Document types and any other node kinds write nothing.
      default: // document type, ...
    }
  }

  private static void attribute(Writer w, String name, String value) throws IOException {
    w.write(' ');
    w.write(name);
    w.write("=\""); //$NON-NLS-1$
    escape(w, value, true);
    w.write('"');
  }

  /**
   * Writes text escaped for element content or, if <code>attr</code>, for an attribute value.
   */
  private static void escape(Writer w, String s, boolean attr) throws IOException {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': w.write("&amp;"); break; //$NON-NLS-1$
        case '<': w.write("&lt;"); break; //$NON-NLS-1$
        // Escaping every '>' in content also keeps "]]>" out of text, where XML forbids it.
        case '>': w.write(attr ? ">" : "&gt;"); break; //$NON-NLS-1$ //$NON-NLS-2$
        case '"': w.write(attr ? "&quot;" : "\""); break; //$NON-NLS-1$ //$NON-NLS-2$
        // A literal CR would be turned into LF by XML end-of-line handling, so it is always
        // written as a reference.
        case '\r': w.write("&#xD;"); break; //$NON-NLS-1$
        // In attribute values, tab and newline would be normalized to spaces when parsed, so they
        // are written as references there.
        case '\t': w.write(attr ? "&#x9;" : "\t"); break; //$NON-NLS-1$ //$NON-NLS-2$
        case '\n': w.write(attr ? "&#xA;" : "\n"); break; //$NON-NLS-1$ //$NON-NLS-2$
        default: w.write(c);
      }
    }
  }
}
