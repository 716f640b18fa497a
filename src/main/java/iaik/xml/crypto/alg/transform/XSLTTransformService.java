package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.NodeSetData2OctetStreamDataExpatiator;
import iaik.xml.crypto.dsig.spec.XSLTTransformParameterImpl;
import iaik.xml.crypto.utils.Debug;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.filter.impl.dsig.URIResolverImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xalan.transformer.TransformerImpl;
import org.w3c.dom.Node;

/**
 * The XSLT Transform implementation.
 */
public class XSLTTransformService extends TransformServiceImpl {

  /**
   * The version is compared as a string, so ordering is lexicographic, not numeric.
   */
  private static final String MIN_JAVA_VERSION = "1.5.0_12";
  /* The parameter spec for this XSLTTransformService */
  XSLTTransformParameterSpec paramSpec;

  /* The paramter for this XSLTTransformService */
  XSLTTransformParameterImpl paramImpl = null;

  /**
   * Sets the concrete algorithm parameters.
   * 
   * @param params
   *          an XSLTTransformParameterSpec object for this transform. Implementations can throw
   *          ClassCastExceptions if the given parameter spec is not suitable for this
   *          transform implementation.
   * @exception InvalidAlgorithmParameterException
   *              if the supplied parameter spec do not apply for this specific transform.
   */
  protected void setParameterSpec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (params == null)
      throw new InvalidAlgorithmParameterException("Transform " + this.getAlgorithm() +
          " requires parameters.");
    this.paramSpec = (XSLTTransformParameterSpec) params;
  }

  /**
   * Sets the concrete algorithm parameters.
   * 
   * @param params
   *          the algorithm paramters for the transform as list of AlgorithmParameters
   * @throws InvalidAlgorithmParameterException
   */
  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    // Exactly one stylesheet parameter is allowed; an empty list and any other shape are rejected
    // with different messages.
    if (params.size() == 1 && params.get(0) instanceof XSLTTransformParameterImpl) {
      paramImpl = (XSLTTransformParameterImpl) params.get(0);
      this.paramSpec = new XSLTTransformParameterSpec(new DOMStructure(paramImpl.getStylesheet()));
    } else {
      if (params.size() == 0) {
        throw new InvalidAlgorithmParameterException("Transform " + this.getAlgorithm() +
            " requires parameters.");
      }

      throw new InvalidAlgorithmParameterException("AlgorithmParameters not supported by " +
          "CanonicalizationMethod " + this.getAlgorithm() + ".");
    }

  }

  /**
   * Gets the algorithm parameters.
   * 
   * @return the algorithm parameters
   */
  public List getAlgorithmParameters() {
    if (paramImpl == null) {
      // The stylesheet is assumed to be a DOMStructure; another XMLStructure type fails with
      // ClassCastException.
      paramImpl = new XSLTTransformParameterImpl(((DOMStructure) paramSpec.getStylesheet())
          .getNode());
    }

    List alg = new ArrayList(1);
    alg.add(paramImpl);

    return alg;
  }

  /**
   * Gets the algorithm parameter spec.
   * 
   * @return the algorithm parameter spec
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return this.paramSpec;
  }

  /**
   * Secures a transformer from attacks.
   * 
   * @param resolver
   *          URIResolver the URIResolver that resolves external references
   * @param source
   *          DOMSource
   * @param context
   *          XMLCryptoContext
   * @return Transformer
   * @throws TransformerException
   *           if the transformer cannot be configured
   * @throws TransformException
   *           if the transformer is not secure
   */
  public static Transformer secureTransformer(URIResolver resolver, DOMSource source,
      XMLCryptoContext context) throws TransformerException, TransformException {
    // Create a transformer factory
    TransformerFactory factory = TransformerFactory.newInstance();

    // Set an ErrorListener
    factory.setErrorListener(new ErrorListener() {
      // Warnings are thrown too, so any stylesheet diagnostic aborts creation instead of being
      // logged.
      public void warning(TransformerException exception)
          throws TransformerException {
        throw exception;
      }

      public void error(TransformerException exception)
          throws TransformerException {
        throw exception;
      }

      public void fatalError(TransformerException exception)
          throws TransformerException {
        throw exception;
      }
    });

    Class stringClass = classForName("java.lang.String");

    // Enable secure processing
    Method setFeatureMethod;
    try {
      // Reflection is used so the call still compiles and runs where setFeature is absent; any
      // failure is only logged and the alternative protection below is used.
      setFeatureMethod = factory.getClass().getMethod("setFeature", new Class[] { stringClass, boolean.class });
      setFeatureMethod.invoke(factory, new Object[] {
          "http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE});
    } catch (Throwable ex) {
      // feature not available; log it if debugging is enabled
      OutputStreamWriter osw = Debug.getOutputStreamWriterFrom(context);
      if (osw != null) {
        try {
          osw.write("\nEnabling feature \"http://javax.xml.XMLConstants/feature/secure-processing\" for XALAN not possible.\n" + "Using alternative security mechanism.");
          osw.flush();
        } catch (IOException ioex) {
          Debug.topLevelLog("Failed to write to debug output stream. " + ioex.getMessage());
        }
      }
    }

    factory.setURIResolver(resolver);

    // Create a Transformer instance from the serialized stylesheet: in secure processing, Xalan
    // (2.7.2 on) refuses the xmlns:* attributes a DOM source shows it as stylesheet attributes
    ByteArrayOutputStream xsl = new ByteArrayOutputStream();
    factory.newTransformer().transform(source, new StreamResult(xsl));
    Transformer transformer = factory.newTransformer(
        new StreamSource(new ByteArrayInputStream(xsl.toByteArray()), source.getSystemId()));
    // Any transformer not from a com.sun package is cast to Xalan's TransformerImpl and wrapped;
    // another implementation would fail that cast.
    if (!transformer.getClass().getName().startsWith("com.sun")) {
      return new SecureXalanTransformer((TransformerImpl) transformer);
    }

    String jdkVersion = XSecProvider.getSysProperty("java.version");
    // The JDK's built-in XSLTC is refused on Java versions below the minimum, as the exception
    // message states.
    if (XSecProvider.useJDKsXercesXalan() && jdkVersion.compareTo(MIN_JAVA_VERSION) < 0) {
      throw new TransformException("XSLTC's secure processing feature is not working in versions supplied with jre before " + MIN_JAVA_VERSION + " . Please Update your Java " + "Version from currently " + jdkVersion + "to at least " + MIN_JAVA_VERSION);
    }

    return transformer;
  }

  /**
   * Transforms the given data.
   * 
   * @param data
   *          the input data
   * @param context
   *          the context to resolve e.g. URIs.
   * @return the output data, an {@link OctetStreamData} with the result of the XSLT transform.
   * @exception TransformException
   *              if the data cannot be transformed by this service.
   */
  public Data transform(Data data, XMLCryptoContext context) throws TransformException {
    // Node sets are turned into octet streams first, since the XSLT input here is read as a
    // stream.
    if (data instanceof NodeSetData2OctetStreamDataExpatiator) {
      data = ((NodeSetData2OctetStreamDataExpatiator) data).expatiateNodeSetData2OctetstreamData(context, false);
    } else if (data instanceof NodeSetData) {
      // canonicalize the node set to an octet stream first
      String fullDigestAlgorithm = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
      Provider fullDigestDelegator = null;
      try {
        // Inclusive canonicalization is looked up through the delegation provider, then this
        // service's provider, then any registered provider.
        fullDigestDelegator = XSecProvider.getDelegationProvider(
            new StringBuffer()
                .append("TransformService.")
                .append(fullDigestAlgorithm).toString(),
            null
        );
      } catch (NoSuchAlgorithmException e) {
        // The anonymous subclass keeps the NoSuchAlgorithmException as its cause via getCause.
        throw new TransformException() {
          private final NoSuchAlgorithmException cause;
          {
            cause = e;
          }

          public Throwable getCause() {
            return this.cause;
          }
        };
      }
      if (fullDigestDelegator == null){
        fullDigestDelegator = this.getProvider();
      }
      TransformService fullDigestTransform = null;
      if (fullDigestDelegator != null) {
        try {
          fullDigestTransform = TransformService.getInstance(fullDigestAlgorithm, "DOM", fullDigestDelegator);
        } catch (NoSuchAlgorithmException e) {
          try {
            fullDigestTransform = TransformService.getInstance(fullDigestAlgorithm, "DOM");
          } catch (NoSuchAlgorithmException ex) {
            throw new TransformException("Delegation provider not registered, any more.", ex);
          }
        }
      } else {
        try {
          fullDigestTransform = TransformService.getInstance(fullDigestAlgorithm, "DOM");
        } catch (NoSuchAlgorithmException ex) {
          throw new TransformException("Delegation provider not registered, any more.", ex);
        }
      }
      // The canonicalization result is assumed to be octet-stream data; another type fails the
      // cast.
      data = (OctetStreamData) fullDigestTransform.transform(data, context);
    }

    if (data instanceof OctetStreamData) {
      OctetStreamData osData = (OctetStreamData) data;
      InputStream in = osData.getOctetStream();

      // get the XSLT Stylesheet from paramSpec
      Node xslt = ((DOMStructure) paramSpec.getStylesheet()).getNode();

      // and create the DOMSource
      URIResolver resolver;
      // With no dereferencer in the context a default one is used; a dereferencer that is also a
      // URIResolver is used directly, so stylesheet imports resolve through it.
      URIDereferencer dereferencer = (context.getURIDereferencer() == null) ? new URIDereferencerImpl() : context.getURIDereferencer();
      if (dereferencer instanceof URIResolver) {
        resolver = (URIResolver) dereferencer;
      } else {
        resolver = new URIResolverImpl(dereferencer, context, xslt.getOwnerDocument());
      }

      DOMSource source = new DOMSource(xslt);

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        // Create a secured Transformer instance
        Transformer transformer = secureTransformer(resolver, source, context);
        // Warnings are also thrown during transformation, so every diagnostic ends the transform.
        transformer.setErrorListener(new ErrorListener() {
          public void warning(TransformerException exception)
              throws TransformerException {
            throw exception;
          }

          public void error(TransformerException exception)
              throws TransformerException {
            throw exception;
          }

          public void fatalError(TransformerException exception)
              throws TransformerException {
            throw exception;
          }
        });
        // Set the URIResolver for the transformer
        transformer.setURIResolver(resolver);
        try {
          // An optional context property sets Xalan's line separator; an invalid value throws
          // IllegalArgumentException, rethrown as TransformException.
          Object sysLineSep = context.getProperty("iaik.xml.crypto.alg.transform.XSLTTransformService#line-separator");
          if(sysLineSep != null) {
            transformer.setOutputProperty("{http://xml.apache.org/xalan}line-separator", sysLineSep.toString());
          }
        } catch (IllegalArgumentException ex) {
          throw new TransformException(ex);
        }
        // Transform the data
        transformer.transform(new StreamSource(in), new StreamResult(out));

      } catch (TransformerConfigurationException tce) {
        throw new TransformException(tce);
      } catch (TransformerException te) {
        // An "end of file" parser message gets a hint about empty input appended; getMessage may
        // be null here, which would throw NullPointerException.
        if (te.getMessage().indexOf("end of file") != -1) {
          throw new TransformException(te.getMessage() + " Might be caused by empty input to the XSLT transform.", te);
        } else {
          throw new TransformException(te);
        }
      }

      // The whole output is buffered in memory and keeps the input's URI and MIME type.
      return new OctetStreamData(new ByteArrayInputStream(out.toByteArray()), osData.getURI(), osData.getMimeType());
    } else {
      throw new ClassCastException("The data type is not compatible with this " + this.getClass().getName() + ".");
    }
  }

  static Class classForName(String cls) {
    try {
      return Class.forName(cls);
    } catch (ClassNotFoundException ex) {
      // A missing core class is treated as an unrecoverable linkage error rather than a checked
      // failure.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
