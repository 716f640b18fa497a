package iaik.xml.crypto.alg.transform;

import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.transformer.TransformerImpl;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * A Xalan transformer secured without the secure processing feature of the transformer factory:
 * extension functions and extension elements are refused, URIs (<code>document()</code>) resolve
 * only through the URIResolver set on this transformer and never by Xalan's default access, and
 * stream input is parsed without loading external entities or DTDs. Every other call is handed on
 * to the wrapped transformer.
 */
public class SecureXalanTransformer extends Transformer {

  /** The wrapped Xalan transformer. */
  private final TransformerImpl transformer_;

  /** The URIResolver set by the user; <code>null</code> refuses every URI. */
  private URIResolver resolver_;

  /**
   * Wraps and secures a Xalan transformer.
   *
   * @param transformer
   *          the Xalan transformer
   */
  public SecureXalanTransformer(TransformerImpl transformer) {
    transformer_ = transformer;
    // Xalan refuses extension elements and extension functions in secure processing
    transformer.getStylesheet().setSecureProcessing(true);
    // The XPath context needs the flag too, since extension functions are called from XPath
    // expressions.
    transformer.getXPathContext().setSecureProcessing(true);
    transformer.setURIResolver(new URIResolver() {
      public Source resolve(String href, String base) throws TransformerException {
        // Every URI goes through here; with no user resolver, or a null answer from it, the URI is
        // refused rather than opened by Xalan's default access.
        Source source = (resolver_ != null) ? resolver_.resolve(href, base) : null;
        if (source == null) {
          throw new TransformerException("Access to \"" + href + "\" refused by the XSLT transform.");
        }
        return source;
      }
    });
  }

  /**
   * Transforms the source; stream input is parsed without external entities.
   */
  public void transform(Source xmlSource, Result outputTarget) throws TransformerException {
    // Only stream input is parsed again here; other sources are passed on as given.
    if (xmlSource instanceof StreamSource) {
      try {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);
        // Secure processing also makes the parser apply its limits on entity expansion.
        spf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        XMLReader reader = spf.newSAXParser().getXMLReader();
        // Called for every external entity and for the external DTD subset, so nothing of either
        // is loaded.
        reader.setEntityResolver((publicId, systemId) -> {
          throw new SAXException("Access to external entity \"" + systemId + "\" refused by the XSLT transform.");
        });
        xmlSource = new SAXSource(reader, SAXSource.sourceToInputSource(xmlSource));
      } catch (Exception e) {
        throw new TransformerException(e);
      }
    }
    transformer_.transform(xmlSource, outputTarget);
  }

  public void setParameter(String name, Object value) {
    transformer_.setParameter(name, value);
  }

  public Object getParameter(String name) {
    return transformer_.getParameter(name);
  }

  public void clearParameters() {
    transformer_.clearParameters();
  }

  /**
   * Sets the URIResolver through which alone URIs are resolved.
   */
  public void setURIResolver(URIResolver resolver) {
    // Stored here, not on the wrapped transformer, whose resolver stays the refusing one set in
    // the constructor.
    resolver_ = resolver;
  }

  public URIResolver getURIResolver() {
    return resolver_;
  }

  public void setOutputProperties(Properties oformat) {
    transformer_.setOutputProperties(oformat);
  }

  public Properties getOutputProperties() {
    return transformer_.getOutputProperties();
  }

  public void setOutputProperty(String name, String value) {
    transformer_.setOutputProperty(name, value);
  }

  public String getOutputProperty(String name) {
    return transformer_.getOutputProperty(name);
  }

  public void setErrorListener(ErrorListener listener) {
    transformer_.setErrorListener(listener);
  }

  public ErrorListener getErrorListener() {
    return transformer_.getErrorListener();
  }
}
