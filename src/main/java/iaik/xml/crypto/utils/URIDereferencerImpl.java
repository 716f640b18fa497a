package iaik.xml.crypto.utils;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.IOException;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The default URI dereferencer of this library, following XML Signature 4.3.3.2/3:
 * <ul>
 * <li><code>""</code>: the document of the reference, without comments;</li>
 * <li><code>#id</code>: the subtree of the element with that ID, without comments;</li>
 * <li><code>#xpointer(/)</code> and <code>#xpointer(id('id'))</code>: the same with comments;</li>
 * <li>any other URI, resolved against the context's base URI: its content as octets.</li>
 * </ul>
 * Node-sets are {@link DOMNodeSetData} over a {@link Traverser} of the subtree.
 */
public class URIDereferencerImpl implements URIDereferencer {

  /**
   * Creates a dereferencer.
   */
  public URIDereferencerImpl() {
  }

  public Data dereference(URIReference uriReference, XMLCryptoContext context)
      throws URIReferenceException {
    // Null arguments raise NullPointerException, not URIReferenceException.
    if (uriReference == null || context == null) {
      throw new NullPointerException("Arguments 'uriReference' and 'context' must not be null.");
    }
    String uri = uriReference.getURI();
    if (uri == null) {
      throw new URIReferenceException("The reference has no URI.");
    }
    if (uri.length() == 0 || uri.startsWith("#")) {
      // Same-document URIs need the "here" node to find their document, and only a DOMURIReference
      // supplies one.
      Node here = (uriReference instanceof DOMURIReference) ? ((DOMURIReference) uriReference).getHere() : null;
      if (here == null) {
        throw new URIReferenceException("Cannot resolve same-document URI '" + uri + "' without its document.");
      }
      Document document = DOMUtils.getOwnerDocument((here instanceof Attr) ? ((Attr) here).getOwnerElement() : here);
      if (uri.length() == 0) {
        return nodeSet(document, false);
      }
      String fragment = uri.substring(1);
      if (fragment.equals("xpointer(/)")) {
        return nodeSet(document, true);
      }
      // "xpointer(id(" has 12 characters, so the quote is at index 12, and the id runs from 13 to
      // just before the closing quote and "))". "xpointer(id(''))" has 16 characters, so a length
      // over 16 ensures a non-empty id.
      boolean xpointer = fragment.startsWith("xpointer(id(") && fragment.endsWith("))") && fragment.length() > 16;
      String id = xpointer ? fragment.substring(13, fragment.length() - 3) : fragment;
      // Both quotes must be the same character, either ' or ".
      if (xpointer && ("'\"".indexOf(fragment.charAt(12)) < 0 || fragment.charAt(12) != fragment.charAt(fragment.length() - 3))) {
        throw new URIReferenceException("Unsupported XPointer '" + uri + "'.");
      }
      // IDs registered with the crypto context are tried before the document's own ID attributes.
      Element element = (context instanceof DOMCryptoContext) ? ((DOMCryptoContext) context).getElementById(id) : null;
      if (element == null) {
        element = document.getElementById(id);
      }
      if (element == null) {
        throw new URIReferenceException("No element with ID '" + id + "'.");
      }
      return nodeSet(element, xpointer);
    }
    try {
      String base = context.getBaseURI();
      // Without a base, a relative URI stays relative, and toURL then throws
      // IllegalArgumentException, which is caught below.
      java.net.URI resolved = (base == null) ? new java.net.URI(uri) : new java.net.URI(base).resolve(uri);
      // The stream is opened here and left for the consumer of the data to close.
      return new OctetStreamData(resolved.toURL().openStream(), uri, null);
    } catch (IOException | java.net.URISyntaxException | IllegalArgumentException e) {
      throw new URIReferenceException("Failed to dereference '" + uri + "'. " + e.getMessage(), e);
    }
  }

  /**
   * Returns the subtree at <code>root</code> as a node-set.
   */
  private static Data nodeSet(Node root, boolean withComments) {
    // Attributes are always included; only comments depend on the URI form.
    return new DOMNodeSetData(new Traverser(root, true, withComments));
  }
}
