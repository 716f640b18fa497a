/*
 * Tests that a KeyInfo holding a KeyValue, an X509Data or a RetrievalMethod keeps its content
 * through marshalling, serialising to text, reparsing and unmarshalling, and that
 * IndependentKeySelectorImpl then returns the right verification key for a given signature method
 * URI. The helpers chain: marshal builds and reparses the document, roundTrip unmarshals its first
 * KeyInfo, x509 wraps certificate and identifier objects in one X509Data, and select runs the
 * selector. The two certificates are loaded once and shared by all tests. A fresh selector is made
 * before each check of getFailReason, so the reason read belongs to that one select call.
 */
package iaik.xml.crypto.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyValueImpl;
import iaik.xml.crypto.dsig.keyinfo.RetrievalMethodImpl;
import iaik.xml.crypto.dsig.keyinfo.X509DataImpl;
import iaik.xml.crypto.dsig.keyinfo.X509IssuerSerialImpl;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * J11: KeyInfo built, marshalled, parsed back and unmarshalled; IndependentKeySelectorImpl takes
 * the key from KeyValue, from X509Data and through RetrievalMethod.
 */
public class KeySelectorTest {

  /**
   * Namespace bound to the prefix dsig in the XPath filter expressions below.
   */
  static final String DS = "http://www.w3.org/2000/09/xmldsig#";

  /**
   * Set once in setUp and only read afterwards.
   */
  static X509Certificate rsaCert, dsaCert;

  @BeforeClass
  public static void setUp() throws Exception {
    // Runs once before any test, so every factory lookup in the tests can see this provider's
    // algorithms.
    Security.addProvider(new XSecProvider());
    // self-signed RSA and DSA certificates made with keytool -genkeypair (with SubjectKeyIdentifier)
    Object[] certs = CertificateFactory.getInstance("X.509").generateCertificates(
        KeySelectorTest.class.getResourceAsStream("keyselector-certs.pem")).toArray();
    // Relies on the order in the PEM resource, RSA first and DSA second; the algorithm checks in
    // the tests depend on it.
    rsaCert = (X509Certificate) certs[0];
    dsaCert = (X509Certificate) certs[1];
  }

  /** The signature method as the selector gets it. */
  static AlgorithmMethod method(final String uri) {
    // Carries only the URI, with null parameters, which is all the selector gets about the method.
    return new AlgorithmMethod() {
      public String getAlgorithm() { return uri; }
      public AlgorithmParameterSpec getParameterSpec() { return null; }
    };
  }

  /** Marshals the KeyInfos under a root element and returns the parsed document. */
  static Document marshal(KeyInfo... keyInfos) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().newDocument();
    // A root element lets several KeyInfos be marshalled as siblings.
    doc.appendChild(doc.createElementNS("urn:test", "t:Root"));
    for (KeyInfo keyInfo : keyInfos) {
      // Each KeyInfo is appended under the root in argument order, so the first argument is the
      // root's first child and the last is its last child; this is the javax wrapper for a parent
      // node, not the imported class used to unmarshal.
      keyInfo.marshal(new javax.xml.crypto.dom.DOMStructure(doc.getDocumentElement()), new DOMCryptoContext());
    }
    StringWriter xml = new StringWriter();
    // Serialising and reparsing means the returned document holds only what survives as XML text.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
    return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.toString().getBytes("UTF-8")));
  }

  /** Marshals, parses and unmarshals the KeyInfo. */
  static KeyInfo roundTrip(KeyInfo keyInfo) throws Exception {
    // The name check guards the assumption that the first child is the KeyInfo element and not
    // some other node.
    Element element = (Element) marshal(keyInfo).getDocumentElement().getFirstChild();
    assertEquals("KeyInfo", element.getLocalName());
    // Unmarshals through the imported DOMStructure; a fresh context has no Id registrations, so
    // KeyInfos with a RetrievalMethod are unmarshalled separately.
    return (KeyInfo) DOMStructure.getInstance(element, new DOMCryptoContext());
  }

  static KeySelectorResult select(IndependentKeySelectorImpl selector, KeyInfo keyInfo, String uri)
      throws Exception {
    // The fresh context cannot dereference same-document URIs, so the RetrievalMethod test calls
    // select directly with its own context.
    return selector.select(keyInfo, KeySelector.Purpose.VERIFY, method(uri), new DOMCryptoContext());
  }

  static KeyInfo x509(Object... content) throws Exception {
    // One X509Data holding the given objects in order, inside a KeyInfo with no Id.
    return roundTrip(new KeyInfoImpl(Collections.singletonList(new X509DataImpl(Arrays.asList(content)))));
  }

  /** The plain key identifier (XML DSig X509SKI) from the certificate's extension. */
  static byte[] ski(X509Certificate cert) {
    // DER nesting of two short-form headers: for a 20-byte key id the value is 04 16 04 14
    // followed by the id, 24 bytes, and dropping the first 4 leaves the id. Ids of 128 bytes or
    // more would have longer headers.
    byte[] ext = cert.getExtensionValue("2.5.29.14"); // OCTET STRING { OCTET STRING { keyId } }
    return Arrays.copyOfRange(ext, 4, ext.length);
  }

  @Test
  public void keyFromKeyValue() throws Exception {
    // Each row pairs a key algorithm with a signature method that fits it.
    String[][] table = { { "RSA", SignatureMethod.RSA_SHA1 }, { "DSA", SignatureMethod.DSA_SHA1 } };
    for (String[] row : table) {
      PublicKey key = KeyPairGenerator.getInstance(row[0]).generateKeyPair().getPublic();
      // The Id checks that the attribute survives the round trip as well as the key.
      KeyInfo keyInfo = roundTrip(new KeyInfoImpl(Collections.singletonList(new KeyValueImpl(key)), "ki"));
      assertEquals("ki", keyInfo.getId());
      KeySelectorResult result = select(new IndependentKeySelectorImpl(), keyInfo, row[1]);
      // The algorithm name is the assertion message, so a failure shows which row broke.
      assertEquals(row[0], key, result.getKey());
    }
  }

  @Test
  public void keyFromCertificate() throws Exception {
    KeyInfo keyInfo = x509(rsaCert);
    assertEquals(rsaCert, ((X509Data) keyInfo.getContent().get(0)).getContent().get(0));
    // The result carries the certificate because the key came from X509Data; the digest in the
    // method differs from other tests, since only the key algorithm has to fit.
    X509KeySelectorResult result = (X509KeySelectorResult) select(new IndependentKeySelectorImpl(),
        keyInfo, SignatureMethod.RSA_SHA256);
    assertEquals(rsaCert.getPublicKey(), result.getKey());
    assertEquals(rsaCert, result.getCertificates().get(0));
  }

  /** Certificate with subject name, issuer and serial, SKI: matching, and not matching. */
  @Test
  public void certificateWithIdentifiers() throws Exception {
    String subject = dsaCert.getSubjectX500Principal().getName();
    String issuer = dsaCert.getIssuerX500Principal().getName();
    BigInteger serial = dsaCert.getSerialNumber();
    // Each identifier alone, then all three together, each next to the matching certificate.
    Object[][] matching = { { subject }, { new X509IssuerSerialImpl(issuer, serial) },
        { ski(dsaCert) }, { subject, ski(dsaCert), new X509IssuerSerialImpl(issuer, serial) } };
    for (Object[] ids : matching) {
      // Arrays.asList is fixed-size, so a copy is needed before the certificate is inserted at
      // index 0.
      List content = new java.util.ArrayList(Arrays.asList(ids));
      content.add(0, dsaCert);
      IndependentKeySelectorImpl selector = new IndependentKeySelectorImpl();
      KeySelectorResult result = select(selector, x509(content.toArray()), SignatureMethod.DSA_SHA1);
      assertTrue(selector.getFailReason(), result != null);
      assertEquals(dsaCert.getPublicKey(), result.getKey());
      // A successful select leaves no fail reason.
      assertNull(selector.getFailReason());
    }
    // Each row changes one thing: serial plus one keeps the issuer, the other issuer keeps the
    // serial, and the SKI belongs to the RSA certificate. The second column is the element name
    // the fail reason must contain.
    Object[][] failing = {
      { "CN=Someone Else, C=AT", "X509SubjectName" },
      { new X509IssuerSerialImpl(issuer, serial.add(BigInteger.ONE)), "X509SerialNumber" },
      { new X509IssuerSerialImpl("CN=Another CA", serial), "X509IssuerName" },
      { ski(rsaCert), "X509SKI" } };
    for (Object[] row : failing) {
      IndependentKeySelectorImpl selector = new IndependentKeySelectorImpl();
      assertNull(select(selector, x509(dsaCert, row[0]), SignatureMethod.DSA_SHA1));
      assertTrue(selector.getFailReason(), selector.getFailReason().contains((String) row[1]));
    }
  }

  /** A certificate whose key does not fit the signature method is refused. */
  @Test
  public void certificateOfOtherAlgorithm() throws Exception {
    IndependentKeySelectorImpl selector = new IndependentKeySelectorImpl();
    // A DSA key cannot serve RSA_SHA1, so the result is null and the reason names the method URI.
    assertNull(select(selector, x509(dsaCert), SignatureMethod.RSA_SHA1));
    assertTrue(selector.getFailReason(), selector.getFailReason().contains(SignatureMethod.RSA_SHA1));
  }

  /** A KeyValue that yields no key for the method does not hide a matching X509Data. */
  @Test
  public void unfittingKeyValueBeforeCertificate() throws Exception {
    PublicKey dsaKey = KeyPairGenerator.getInstance("DSA").generateKeyPair().getPublic();
    // The unfitting DSA KeyValue comes first, so the RSA key can only be found if the selector
    // moves on to the X509Data.
    KeyInfo keyInfo = roundTrip(new KeyInfoImpl(Arrays.asList(new KeyValueImpl(dsaKey),
        new X509DataImpl(Collections.singletonList(rsaCert)))));
    assertEquals(rsaCert.getPublicKey(), select(new IndependentKeySelectorImpl(), keyInfo,
        SignatureMethod.RSA_SHA1).getKey());
  }

  /** A RetrievalMethod whose XPath transform picks the X509Data out of another KeyInfo. */
  @Test
  public void keyThroughRetrievalMethod() throws Exception {
    // Keeps nodes that are, or lie inside, an X509Data element, so the X509Data subtree of the
    // referenced KeyInfo is selected.
    Transform xpath = new TransformImpl(Transform.XPATH, new XPathFilterParameterSpec(
        "ancestor-or-self::dsig:X509Data", Collections.singletonMap("dsig", DS)));
    KeyInfo other = new KeyInfoImpl(Collections.singletonList(new X509DataImpl(Collections.singletonList(rsaCert))), "other");
    KeyInfo retrieving = new KeyInfoImpl(Collections.singletonList(
        new RetrievalMethodImpl("#other", X509Data.TYPE, Collections.singletonList(xpath))));
    Document doc = marshal(other, retrieving);
    DOMCryptoContext context = new DOMCryptoContext();
    // The reparsed document marks no attribute as an ID, so the first child's Id is registered to
    // let "#other" be looked up through this context.
    context.setIdAttributeNS((Element) doc.getDocumentElement().getFirstChild(), null, "Id");
    // Unmarshalled with the same context that holds the Id registration, because select below must
    // use it too.
    KeyInfo keyInfo = new KeyInfoImpl(context, doc.getDocumentElement().getLastChild());
    RetrievalMethod retrievalMethod = (RetrievalMethod) keyInfo.getContent().get(0);
    assertEquals("#other", retrievalMethod.getURI());
    assertEquals(X509Data.TYPE, retrievalMethod.getType());
    assertEquals(Transform.XPATH, ((Transform) retrievalMethod.getTransforms().get(0)).getAlgorithm());

    X509KeySelectorResult result = (X509KeySelectorResult) new IndependentKeySelectorImpl().select(
        keyInfo, KeySelector.Purpose.VERIFY, method(SignatureMethod.RSA_SHA1), context);
    assertEquals(rsaCert.getPublicKey(), result.getKey());
    assertEquals(rsaCert, result.getCertificates().get(0));
    // the same certificate does not fit a DSA signature
    IndependentKeySelectorImpl selector = new IndependentKeySelectorImpl();
    assertNull(selector.select(keyInfo, KeySelector.Purpose.VERIFY, method(SignatureMethod.DSA_SHA1), context));
    assertTrue(selector.getFailReason(), selector.getFailReason().contains(SignatureMethod.DSA_SHA1));

    // a RetrievalMethod that picks itself out of its own KeyInfo is refused, not followed forever
    Transform self = new TransformImpl(Transform.XPATH, new XPathFilterParameterSpec(
        "ancestor-or-self::dsig:RetrievalMethod", Collections.singletonMap("dsig", DS)));
    // The filter keeps the RetrievalMethod element itself, so dereferencing "#loop" gives back the
    // same RetrievalMethod.
    doc = marshal(new KeyInfoImpl(Collections.singletonList(
        new RetrievalMethodImpl("#loop", X509Data.TYPE, Collections.singletonList(self))), "loop"));
    // The same context now also registers the Id of this second document.
    context.setIdAttributeNS((Element) doc.getDocumentElement().getFirstChild(), null, "Id");
    KeyInfo loop = new KeyInfoImpl(context, doc.getDocumentElement().getFirstChild());
    // Unlike the unfitting-algorithm case, which returns null, this case must throw.
    assertThrows(KeySelectorException.class, () -> new IndependentKeySelectorImpl().select(
        loop, KeySelector.Purpose.VERIFY, method(SignatureMethod.RSA_SHA1), context));
  }
}
