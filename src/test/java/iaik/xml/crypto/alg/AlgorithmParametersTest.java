/*
 * Checks XSecProvider's AlgorithmParameters for an HMAC signature URI and the RSA-OAEP-MGF1P URI
 * in the "XML" encoding. A spec must encode and decode back unchanged, and malformed or wrongly
 * labelled encodings must fail with IOException. An AlgorithmMethodImpl subclass must write the
 * spec as child elements that decode to the same bytes. One provider object is passed to every
 * lookup and is also installed once for the class.
 */
package iaik.xml.crypto.alg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dsig.AlgorithmMethodImpl;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The HMAC and RSA-OAEP AlgorithmParameters of XSecProvider in their "XML" form.
 */
public class AlgorithmParametersTest {

  static final Provider XSEC = new XSecProvider();

  static final String OAEP = "http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p";

  /**
   * The label is the OAEPparams value; (byte) 0xff is -1 in Java, so the round trip also covers a
   * byte with the high bit set.
   */
  static final byte[] LABEL = { 1, 2, 3, (byte) 0xff };

  @BeforeClass
  public static void installProvider() {
    // addProvider appends to the JVM-wide list and changes nothing if a provider of the same name
    // is already installed, so other test classes installing their own XSecProvider don't add a
    // second one.
    Security.addProvider(XSEC);
  }

  /**
   * Fresh parameters for the URI from XSEC, initialized from the spec; init throws if it does not
   * accept the spec's type.
   */
  static AlgorithmParameters init(String uri, AlgorithmParameterSpec spec) throws Exception {
    AlgorithmParameters params = AlgorithmParameters.getInstance(uri, XSEC);
    params.init(spec);
    return params;
  }

  static RSAOAEPParameterSpec oaepSpec() throws Exception {
    return new RSAOAEPParameterSpec(new DigestMethodImpl(DigestMethod.SHA256, null), LABEL);
  }

  /** Parameters initialized from a spec encode to XML and decode back to the same spec. */
  @Test
  public void specEncodesToXMLAndBack() throws Exception {
    AlgorithmParameters hmac = AlgorithmParameters.getInstance(SignatureMethod.HMAC_SHA256, XSEC);
    // The encoding of one instance initializes a second, so decoding is checked apart from the
    // instance that still holds the spec.
    hmac.init(init(SignatureMethod.HMAC_SHA256, new HMACParameterSpec(128)).getEncoded("XML"), "XML");
    assertEquals(128, hmac.getParameterSpec(HMACParameterSpec.class).getOutputLength());

    AlgorithmParameters oaep = AlgorithmParameters.getInstance(OAEP, XSEC);
    oaep.init(init(OAEP, oaepSpec()).getEncoded("XML"), "XML");
    RSAOAEPParameterSpec spec = oaep.getParameterSpec(RSAOAEPParameterSpec.class);
    assertEquals(DigestMethod.SHA256, spec.getDigestMethod().getAlgorithm());
    assertArrayEquals(LABEL, spec.getOAEPParams());
  }

  /** A malformed encoding, or one in another format, is refused with IOException. */
  @Test
  public void malformedEncodingIsRefused() throws Exception {
    // Rows are URI, encoding and format name: an unclosed tag, a non-numeric length, a length
    // element outside the XMLDSig namespace, a valid length under the ASN.1 format, OAEPparams
    // content that cannot be decoded, a DigestMethod without Algorithm, and a valid DigestMethod
    // under ASN.1.
    String[][] table = {
      { SignatureMethod.HMAC_SHA1, "<HMACOutputLength", "XML" },
      { SignatureMethod.HMAC_SHA1, "<HMACOutputLength xmlns='" + XMLSignature.XMLNS + "'>128 bits</HMACOutputLength>", "XML" },
      { SignatureMethod.HMAC_SHA1, "<HMACOutputLength>128</HMACOutputLength>", "XML" },
      { SignatureMethod.HMAC_SHA1, "<HMACOutputLength xmlns='" + XMLSignature.XMLNS + "'>128</HMACOutputLength>", "ASN.1" },
      { OAEP, "<xenc:OAEPparams xmlns:xenc='http://www.w3.org/2001/04/xmlenc#'>!!</xenc:OAEPparams>", "XML" },
      { OAEP, "<ds:DigestMethod xmlns:ds='" + XMLSignature.XMLNS + "'/>", "XML" },
      { OAEP, "<ds:DigestMethod xmlns:ds='" + XMLSignature.XMLNS + "' Algorithm='" + DigestMethod.SHA256 + "'/>", "ASN.1" },
    };
    for (String[] row : table) {
      AlgorithmParameters params = AlgorithmParameters.getInstance(row[0], XSEC);
      // A fresh instance per row keeps one failed init from affecting the next, and the encoding
      // text is the message that names the failing row.
      assertThrows(row[1], IOException.class, () -> params.init(row[1].getBytes(StandardCharsets.UTF_8), row[2]));
    }
  }

  /** An algorithm method element, reached here through a minimal subclass. */
  static class Method extends AlgorithmMethodImpl {
    Method(String algorithm, AlgorithmParameterSpec spec) throws Exception {
      super(algorithm, spec);
    }

    /**
     * Unmarshals at once with a fresh context, so decodedParameters works from what was read from
     * the element.
     */
    Method(Node node) throws Exception {
      super(node);
      unmarshal(new DOMCryptoContext());
    }

    public String getLocalName() {
      return "SignatureMethod";
    }

    byte[] decodedParameters() throws Exception {
      // Called for its effect on params_, which must be set before the next line encodes it.
      getParamInstanceUncaught(null);
      return params_.getEncoded("XML");
    }
  }

  /**
   * An algorithm method marshals its spec as the elements of the XML form, and an unmarshalled
   * one decodes them back to the same parameters.
   */
  @Test
  public void algorithmMethodCarriesParametersInXMLForm() throws Exception {
    // Rows are URI, spec and the local name expected for the first child of the marshalled
    // element.
    Object[][] table = {
      { SignatureMethod.HMAC_SHA256, new HMACParameterSpec(160), "HMACOutputLength" },
      { OAEP, oaepSpec(), "OAEPparams" },
    };
    for (Object[] row : table) {
      String uri = (String) row[0];
      AlgorithmParameterSpec spec = (AlgorithmParameterSpec) row[1];
      Element parent = DOMUtils.newDocument(Boolean.TRUE, "urn:test", "t:Parent").getDocumentElement();
      Node element = new Method(uri, spec).marshal(new DOMCryptoContext(), parent, null);
      assertEquals(uri, row[2], element.getFirstChild().getLocalName());
      // Bytes are compared, so parameters read back from the element must encode exactly like
      // those built from the spec.
      assertArrayEquals(uri, init(uri, spec).getEncoded("XML"), new Method(element).decodedParameters());
    }
  }
}
