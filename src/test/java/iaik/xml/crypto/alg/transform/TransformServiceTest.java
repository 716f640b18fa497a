/*
 * Runs the XPath filter, XPath Filter 2.0 and XSLT transform services of XSecProvider on one small
 * document. Each is set up once from a parameter spec and once from a parsed ds:Transform element,
 * and both must give the same result. Syntax errors must come out of transform as
 * TransformException. Each transform then sits in the Reference of an enveloped HMAC signature,
 * which is signed, serialized and reparsed before every validation.
 */
package iaik.xml.crypto.alg.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.SignatureMethodImpl;
import iaik.xml.crypto.dsig.SignedInfoImpl;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * J6: the XPath filter, XPath Filter 2.0 and XSLT transforms of XSecProvider, alone and inside a
 * signed Reference.
 */
public class TransformServiceTest {

  static final Provider XSEC = new XSecProvider();

  static final String F2 = "http://www.w3.org/2002/06/xmldsig-filter2";

  /**
   * There is no whitespace between tags, so t is the only text node and the expected node lists
   * stay short.
   */
  static final String DOC = "<doc xmlns:x='urn:x'><a n='1'><b>t</b><c/></a><x:d/><e/></doc>";

  /**
   * For each element below a, writes its local name, its string value and a comma: b gives "bt"
   * and c gives "c", so the output is "bt,c,".
   */
  static final String STYLESHEET = "<xsl:stylesheet version='1.0' "
      + "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:output method='text'/>"
      + "<xsl:template match='/'><xsl:for-each select='//a//*'>"
      + "<xsl:value-of select='concat(local-name(), .)'/>,</xsl:for-each></xsl:template></xsl:stylesheet>";

  @BeforeClass
  public static void installProvider() {
    Security.addProvider(XSEC);
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed for getElementsByTagNameNS and for prefixed names in the XPath
    // expressions.
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * The transform, initialized from its parameter spec, or, when <code>params</code> is given,
   * from a ds:Transform element with that content.
   */
  static TransformService service(String uri, TransformParameterSpec spec, String params) throws Exception {
    TransformService ts = TransformService.getInstance(uri, "DOM", XSEC);
    if (params == null) {
      ts.init(spec);
    } else {
      // params is pasted in as text, so any prefix it uses must be declared inside it.
      Element transform = parse("<ds:Transform xmlns:ds='" + XMLSignature.XMLNS + "' Algorithm='" + uri
          + "'>" + params + "</ds:Transform>").getDocumentElement();
      // Initialization from XML reads the parameters from the children of the Transform element.
      ts.init(new DOMStructure(transform), new DOMCryptoContext());
    }
    return ts;
  }

  static List<Object> list(Iterator<?> it) {
    List<Object> nodes = new ArrayList<>();
    // Copies the nodes so that order and membership can be compared with assertEquals.
    it.forEachRemaining(nodes::add);
    return nodes;
  }

  /** The node-set of the whole document, with attributes and comments. */
  static NodeSetData nodeSet(Document doc) {
    return new DOMNodeSetData(new Traverser(doc, true, true));
  }

  static Node element(Document doc, String name) {
    // The "*" namespace matches the name in any namespace, and the first match in document order
    // is taken.
    return doc.getElementsByTagNameNS("*", name).item(0);
  }

  static String text(Data data) throws Exception {
    // Fails with ClassCastException if the transform returned a node-set instead of octets.
    return new String(((OctetStreamData) data).getOctetStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** The XPath filter keeps the nodes for which its expression is true: all but one element. */
  @Test
  public void xpathFilter() throws Exception {
    // The x prefix comes from the map here, and from the xmlns:x declaration on ds:XPath in the
    // element form.
    XPathFilterParameterSpec spec = new XPathFilterParameterSpec("not(self::x:d)", Map.of("x", "urn:x"));
    // null selects the spec path; the string selects the element path.
    for (String params : new String[] { null, "<ds:XPath xmlns:x='urn:x'>not(self::x:d)</ds:XPath>" }) {
      Document doc = parse(DOC);
      List<Object> expected = list(nodeSet(doc).iterator());
      // The expected list is the full node-set in the same order, minus the d element.
      expected.remove(element(doc, "d"));
      NodeSetData out = (NodeSetData) service(Transform.XPATH, spec, params).transform(nodeSet(doc), null);
      assertEquals(expected, list(out.iterator()));
    }
  }

  /** XPath Filter 2.0: intersect //a, subtract //c, union //e, each over whole subtrees. */
  @Test
  public void xpathFilter2() throws Exception {
    // Trace: intersect //a keeps a with its attribute n, b, the text t and c; subtract //c drops
    // c; union //e adds e; the result stays in document order.
    XPathFilter2ParameterSpec spec = new XPathFilter2ParameterSpec(Arrays.asList(
        new XPathType("//a", XPathType.Filter.INTERSECT), new XPathType("//c", XPathType.Filter.SUBTRACT),
        new XPathType("//e", XPathType.Filter.UNION)));
    String params = "<f:XPath xmlns:f='" + F2 + "' Filter='intersect'>//a</f:XPath>"
        + "<f:XPath xmlns:f='" + F2 + "' Filter='subtract'>//c</f:XPath>"
        + "<f:XPath xmlns:f='" + F2 + "' Filter='union'>//e</f:XPath>";
    for (String p : new String[] { null, params }) {
      Document doc = parse(DOC);
      Node a = element(doc, "a"), b = element(doc, "b");
      // a has only the attribute n, so item(0) is n; b's first child is the text t.
      List<Object> expected = Arrays.asList(a, a.getAttributes().item(0), b, b.getFirstChild(), element(doc, "e"));
      NodeSetData out = (NodeSetData) service(Transform.XPATH2, spec, p).transform(nodeSet(doc), null);
      assertEquals(expected, list(out.iterator()));
    }
  }

  /** XSLT turns an octet stream and a node-set into the stylesheet's output. */
  @Test
  public void xslt() throws Exception {
    XSLTTransformParameterSpec spec = new XSLTTransformParameterSpec(new DOMStructure(parse(STYLESHEET).getDocumentElement()));
    for (String params : new String[] { null, STYLESHEET }) {
      TransformService ts = service(Transform.XSLT, spec, params);
      // A new stream each round, since transform consumes it.
      Data octets = new OctetStreamData(new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8)));
      assertEquals("bt,c,", text(ts.transform(octets, new DOMCryptoContext())));
      // The node-set input must give the same text as the octets.
      assertEquals("bt,c,", text(ts.transform(nodeSet(parse(DOC)), new DOMCryptoContext())));
    }
  }

  /** An XPath with a syntax error and a stylesheet that is not XSLT are refused. */
  @Test
  public void errors() throws Exception {
    Document doc = parse(DOC);
    // init accepts the broken expression; the error must come out of transform.
    TransformService xpath = service(Transform.XPATH, new XPathFilterParameterSpec("self::"), null);
    assertThrows(TransformException.class, () -> xpath.transform(nodeSet(doc), null));
    // "//a[" leaves the predicate unclosed.
    TransformService xpath2 = service(Transform.XPATH2, new XPathFilter2ParameterSpec(
        Arrays.asList(new XPathType("//a[", XPathType.Filter.INTERSECT))), null);
    assertThrows(TransformException.class, () -> xpath2.transform(nodeSet(doc), null));
    // A foo element is not an XSLT stylesheet, and init accepts it too.
    TransformService xslt = service(Transform.XSLT,
        new XSLTTransformParameterSpec(new DOMStructure(parse("<foo xmlns='urn:foo'/>").getDocumentElement())), null);
    assertThrows(TransformException.class, () -> xslt.transform(
        new OctetStreamData(new ByteArrayInputStream(DOC.getBytes(StandardCharsets.UTF_8))), new DOMCryptoContext()));
  }

  /**
   * Each transform in an enveloped signature's Reference: valid after unmarshalling, still valid
   * after a change outside the selected nodes (an attribute on c), invalid after one inside (b's
   * text).
   */
  @Test
  public void signedReference() throws Exception {
    // Each row keeps a and what lies below it, except c. The XPath filter tests every node, so c's
    // attributes fall under ancestor-or-self::c and drop out. The XSLT output holds only names and
    // string values of elements below a. None of them reaches the Signature element appended under
    // doc, so no enveloped-signature transform is needed.
    Object[][] table = {
      { Transform.XPATH, new XPathFilterParameterSpec("ancestor-or-self::a and not(ancestor-or-self::c)") },
      { Transform.XPATH2, new XPathFilter2ParameterSpec(Arrays.asList(new XPathType("//a", XPathType.Filter.INTERSECT),
          new XPathType("//c", XPathType.Filter.SUBTRACT))) },
      { Transform.XSLT, new XSLTTransformParameterSpec(new DOMStructure(parse(STYLESHEET).getDocumentElement())) },
    };
    SecretKeySpec key = new SecretKeySpec(new byte[32], "HMAC");
    for (Object[] row : table) {
      Document doc = parse(DOC);
      // The empty URI references the whole document that will contain the signature.
      ReferenceImpl ref = new ReferenceImpl("", new DigestMethodImpl(DigestMethod.SHA256, null),
          Arrays.asList(new TransformImpl((String) row[0], (TransformParameterSpec) row[1])), null, null);
      SignedInfoImpl si = new SignedInfoImpl(new CanonicalizationMethodImpl(CanonicalizationMethod.INCLUSIVE, null),
          new SignatureMethodImpl(SignatureMethod.HMAC_SHA256, null), Arrays.asList(ref));
      // The Signature element is appended as the last child of doc, outside a.
      new XMLSignatureImpl(si, null, null, null, null).sign(new DOMSignContext(key, doc.getDocumentElement()));
      ByteArrayOutputStream signed = new ByteArrayOutputStream();
      // Serializes the signed document once; each round below reparses it, so validation always
      // starts from freshly parsed XML.
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(signed));
      for (int change = 0; change < 3; change++) {
        Document d = parse(signed.toString(StandardCharsets.UTF_8));
        // Change 1 sets an attribute on c, which every transform leaves out; change 2 replaces b's
        // text, which every transform keeps.
        if (change == 1) {
          ((Element) element(d, "c")).setAttribute("m", "2");
        } else if (change == 2) {
          element(d, "b").setTextContent("u");
        }
        Node sig = element(d, "Signature");
        DOMValidateContext ctx = new DOMValidateContext(key, sig);
        // Changes 0 and 1 must validate and change 2 must not; validate reports the digest
        // mismatch as false rather than throwing.
        assertEquals(row[0] + ", change " + change, change < 2, new XMLSignatureImpl(ctx, sig).validate(ctx));
      }
    }
  }
}
