/*
 * Tests that the dsig/spec parameter classes survive a marshal and unmarshal through DOMStructure
 * with their values intact, and that malformed parameter elements are refused. roundTrip marshals
 * each parameter under a fresh parent element, then calls DOMStructure.getInstance on the node
 * that marshal returned. Each result is cast to the class that was marshalled, so any other class
 * coming back fails the test with a ClassCastException.
 */
package iaik.xml.crypto.dsig.spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.spec.XPathType;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * J7: each parameter class of dsig/spec marshals into a DOM element, and
 * <code>DOMStructure.getInstance</code> of that element gives back an equal parameter.
 */
public class ParameterTest {

  static final String PSS = "http://www.w3.org/2007/05/xmldsig-more#";

  static final String MGF1 = PSS + "MGF1";

  static Element parse(String xml) throws Exception {
    return DOMUtils.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null, null, null)
        .getDocumentElement();
  }

  /** Marshals the structure under a fresh element and unmarshals the element it made. */
  static DOMStructure roundTrip(DOMStructure structure) throws Exception {
    // A new document on every call keeps one round trip from seeing elements left by another.
    Element parent = DOMUtils.newDocument(Boolean.TRUE, "urn:test", "t:Parent").getDocumentElement();
    Node element = structure.marshal(new DOMCryptoContext(), parent, null);
    // Fails if marshal returned a node that it did not attach under the parent it was given.
    assertSame(parent, element.getParentNode());
    return DOMStructure.getInstance(element, new DOMCryptoContext());
  }

  /** Each parameter class, marshalled and unmarshalled, keeps its values. */
  @Test
  public void eachParameterRoundTrips() throws Exception {
    Map<String, String> ns = Collections.singletonMap("foo", "urn:foo");
    XPathParameterImpl xpath = (XPathParameterImpl) roundTrip(new XPathParameterImpl("self::foo:a", ns));
    assertEquals("self::foo:a", xpath.getXpath());
    // Only checks that the foo binding is present, so the unmarshalled map may hold further
    // entries.
    assertTrue(xpath.namespaceMap_.entrySet().containsAll(ns.entrySet()));

    // All three filter values are tried, so each one's string form must map back to the same
    // filter.
    for (XPathType.Filter filter : new XPathType.Filter[] {
        XPathType.Filter.INTERSECT, XPathType.Filter.SUBTRACT, XPathType.Filter.UNION }) {
      XPath2ParameterImpl xpath2 =
          (XPath2ParameterImpl) roundTrip(new XPath2ParameterImpl(new XPathType("//foo:a", filter, ns)));
      // getFilter returns a String, so it is compared with the enum constant's toString.
      assertEquals(filter.toString(), xpath2.getFilter());
      assertEquals("//foo:a", xpath2.getXpath());
      // Checks that the prefix still resolves on the unmarshalled node itself.
      assertEquals("urn:foo", xpath2.getNode().lookupNamespaceURI("foo"));
      // Exact equality is required here, unlike the containsAll check for the plain XPath
      // parameter.
      assertEquals(ns, xpath2.namespaceMap_); // so it is marshalled again with its declarations
    }

    // an empty prefix list writes no PrefixList attribute
    for (List<String> prefixes : Arrays.asList(Arrays.asList("a", "#default"), Collections.<String>emptyList())) {
      // Order and the "#default" token must both come back unchanged, and the empty list must come
      // back empty rather than null.
      assertEquals(prefixes, ((ExcC14NParameterImpl) roundTrip(new ExcC14NParameterImpl(prefixes))).getPrefixList());
    }

    assertEquals(160, ((HMACParameterImpl) roundTrip(new HMACParameterImpl(160))).getOutputLength());

    RSASSAPSSParameterImpl pss = (RSASSAPSSParameterImpl) roundTrip(new RSASSAPSSParameterImpl(
        new DigestMethodImpl(DigestMethod.SHA256, null), 32, 1, new DigestMethodImpl(DigestMethod.SHA512, null), MGF1));
    // All five values are compared as one list, with 32 and 1 autoboxed to Integer to match the
    // getters.
    assertEquals(Arrays.asList(DigestMethod.SHA256, 32, 1, DigestMethod.SHA512, MGF1),
        Arrays.asList(pss.getDigestMethod().getAlgorithm(), pss.getSaltLength(), pss.getTrailerField(),
            pss.getMGFDigestMethod().getAlgorithm(), pss.getMGF()));

    Element stylesheet = parse("<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform' version='1.0'>"
        + "<xsl:template match='/'><out/></xsl:template></xsl:stylesheet>");
    XSLTTransformParameterImpl xslt = (XSLTTransformParameterImpl) roundTrip(new XSLTTransformParameterImpl(stylesheet));
    // isEqualNode compares the structure, because the unmarshalled stylesheet is a different node.
    assertTrue(xslt.getStylesheet().isEqualNode(stylesheet));
  }

  /** Parameter elements with invalid content are refused with MarshalException. */
  @Test
  public void invalidElementsAreRefused() throws Exception {
    String ds = " xmlns='" + XMLSignature.XMLNS + "'";
    // The entries are a non-numeric output length, an XPath with no expression, a filter2 XPath
    // whose Filter value is capitalised, and a MaskGenerationFunction holding two DigestMethod
    // children.
    String[] table = {
      "<HMACOutputLength" + ds + ">128 bits</HMACOutputLength>",
      "<XPath" + ds + "/>",
      "<XPath xmlns='http://www.w3.org/2002/06/xmldsig-filter2' Filter='Union'>/</XPath>",
      "<RSAPSSParams xmlns='" + PSS + "'><MaskGenerationFunction xmlns:ds='" + XMLSignature.XMLNS + "'>"
          + "<ds:DigestMethod Algorithm='" + DigestMethod.SHA1 + "'/><ds:DigestMethod Algorithm='"
          + DigestMethod.SHA256 + "'/></MaskGenerationFunction></RSAPSSParams>",
    };
    for (String xml : table) {
      Element element = parse(xml);
      // The xml string becomes the assertion message, so a failure names the entry that was
      // accepted.
      assertThrows(xml, MarshalException.class, () -> DOMStructure.getInstance(element, new DOMCryptoContext()));
    }
  }
}
