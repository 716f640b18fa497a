package iaik.xml.filter.impl.dsig;

import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A URIResolver for XSLT transforms that resolves the URIs of <code>xsl:import</code>,
 * <code>xsl:include</code> and <code>document()</code> through a {@link URIDereferencer}.
 */
public class URIResolverImpl implements URIResolver {

  /** The dereferencer. */
  private final URIDereferencer dereferencer_;

  /** The context handed to the dereferencer. */
  private final XMLCryptoContext context_;

  /** The document of the stylesheet; it owns the URI attributes handed to the dereferencer. */
  private final Document stylesheetDoc_;

  /**
   * Creates a URIResolverImpl.
   *
   * @param dereferencer
   *          the dereferencer
   * @param context
   *          the context handed to the dereferencer
   * @param stylesheetDoc
   *          the document of the stylesheet
   */
  public URIResolverImpl(URIDereferencer dereferencer, XMLCryptoContext context, Document stylesheetDoc) {
    dereferencer_ = dereferencer;
    context_ = context;
    stylesheetDoc_ = stylesheetDoc;
  }

  /**
   * Dereferences <code>href</code> (resolved against <code>base</code> when that is given).
   *
   * @return a StreamSource for octet stream data, a DOMSource for node-set data
   * @throws TransformerException
   *           if the URI cannot be dereferenced
   */
  public Source resolve(String href, String base) throws TransformerException {
    String uri = href;
    try {
      // Fragment-only hrefs are passed unresolved so that they still reach the dereferencer as
      // same-document URIs.
      if (base != null && base.length() > 0 && !href.startsWith("#")) {
        uri = new java.net.URI(base).resolve(href).toString();
      }
    } catch (java.net.URISyntaxException e) {
      throw new TransformerException(e);
    }
    // The dereferencer gets a URI attribute as "here" node, like a Reference's
    final Attr here = stylesheetDoc_.createAttributeNS(null, "URI");
    here.setValue(uri);
    final String refUri = uri;
    Data data;
    try {
      data = dereferencer_.dereference(new DOMURIReference() {
        public Node getHere() {
          return here;
        }

        public String getURI() {
          return refUri;
        }

        public String getType() {
          return null;
        }
      }, context_);
    } catch (URIReferenceException e) {
      throw new TransformerException(e);
    }
    if (data instanceof OctetStreamData) {
      OctetStreamData os = (OctetStreamData) data;
      StreamSource source = new StreamSource(os.getOctetStream());
      // The data's own URI becomes the system ID, so relative references inside the loaded source
      // resolve against it.
      source.setSystemId(os.getURI() != null ? os.getURI() : uri);
      return source;
    }
    if (data instanceof NodeSetData) {
      Iterator it = ((NodeSetData) data).iterator();
      if (it.hasNext()) {
        Node node = (Node) it.next();
        // A first node that is neither a document nor an element, such as text, is replaced by its
        // whole owner document.
        if (node.getNodeType() != Node.DOCUMENT_NODE && node.getNodeType() != Node.ELEMENT_NODE) {
          node = node.getOwnerDocument();
        }
        return new DOMSource(node, uri);
      }
    }
    // Also reached for an empty node-set and for any other kind of data.
    throw new TransformerException("Cannot resolve \"" + uri + "\" to a source.");
  }
}
