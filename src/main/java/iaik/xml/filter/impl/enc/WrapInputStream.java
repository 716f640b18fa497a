package iaik.xml.filter.impl.enc;

import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * Wraps UTF-8 encoded XML content in a start and an end tag, so that content with several, one or
 * no top-level elements parses as one document. With a parent element, the tags are those of the
 * parent with all namespace declarations in scope at it, so the content may use them; the document
 * element of the parsed document is then that wrapper. Otherwise the wrapper is a dummy element
 * without namespace.
 */
public class WrapInputStream extends SequenceInputStream {

  /**
   * Creates a stream of the content wrapped in tags.
   *
   * @param in     the content
   * @param parent the element whose tags wrap the content; <code>null</code> for a dummy element
   */
  public WrapInputStream(InputStream in, Node parent) {
    // The three parts are read in order: start tag, content, end tag. The content stream is read
    // only after the start tag bytes are used up.
    super(Collections.enumeration(Arrays.asList(new InputStream[] {
        new ByteArrayInputStream(tag(parent, true)), in, new ByteArrayInputStream(tag(parent, false)) })));
  }

  /**
   * Returns the start tag (with the namespace declarations in scope) or the end tag of the wrapper.
   */
  private static byte[] tag(Node parent, boolean start) {
    // A parent that is not an element, such as a document, gets the Dummy wrapper, the same as
    // null.
    boolean element = (parent != null && parent.getNodeType() == Node.ELEMENT_NODE);
    StringBuffer sb = new StringBuffer(start ? "<" : "</"); //$NON-NLS-1$ //$NON-NLS-2$
    // The qualified name, prefix included, is used in both tags, so the tags match and the prefix
    // is bound by the declarations that follow.
    sb.append(element ? parent.getNodeName() : "Dummy"); //$NON-NLS-1$
    if (start && element) {
      Map ns = DOMUtils.getInScopeNamespaces(parent);
      for (Iterator it = ns.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        String prefix = (String) e.getKey();
        // An empty prefix stands for the default namespace.
        sb.append(prefix.length() == 0 ? " xmlns=\"" : " xmlns:" + prefix + "=\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        String uri = (String) e.getValue();
        for (int i = 0; i < uri.length(); i++) {
          char c = uri.charAt(i);
          // These are the escapes for a double-quoted attribute value. Control characters go out
          // as character references, because attribute value normalization would turn a literal
          // tab or newline into a space; for example, a tab becomes &#9;.
          sb.append(c == '&' ? "&amp;" : c == '<' ? "&lt;" : c == '"' ? "&quot;" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
              : c < ' ' ? "&#" + (int) c + ";" : String.valueOf(c)); //$NON-NLS-1$ //$NON-NLS-2$
        }
        sb.append('"');
      }
    }
    // UTF-8 is the encoding the content must be in.
    return sb.append('>').toString().getBytes(StandardCharsets.UTF_8);
  }
}
