package iaik.xml.crypto.enc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.utils.IndependentKeySelectorImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.enc.CipherReference;
import javax.xml.crypto.enc.DataReference;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.EncryptionProperties;
import javax.xml.crypto.enc.EncryptionProperty;
import javax.xml.crypto.enc.KeyReference;
import javax.xml.crypto.enc.ReferenceType;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.ToBeEncryptedOctetStream;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.XMLEncryptionFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.crypto.enc.spec.EncryptionMethodParameterSpec;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * J8: XML Encryption through <code>XMLEncryptionFactory.getInstance("DOM", provider)</code>, as a
 * program using the library does it.
 */
public class XMLEncryptionTest {

  static final String ENC = "http://www.w3.org/2001/04/xmlenc#";

  static final String DOC = "<r xmlns:p=\"urn:p\"><a><p:b x=\"1\">alpha<i>&amp; more</i></p:b>"
      + "<!--c--><c y=\"2\">beta</c></a><d>gamma</d></r>";

  static final byte[] LABEL = "label".getBytes(StandardCharsets.UTF_8);

  static final Provider XSEC = new XSecProvider();

  static XMLEncryptionFactory f;

  static KeyPair rsa;

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void setUp() throws Exception {
    Security.addProvider(XSEC);
    Security.addProvider(new IAIK());
    f = XMLEncryptionFactory.getInstance("DOM", XSEC);
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    rsa = kpg.generateKeyPair();
  }

  /** A key selector that holds only one key, which it gives for decryption. */
  static KeySelector selector(final Key key) {
    return new IndependentKeySelectorImpl() {
      protected KeySelectorResult select(Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
        return purpose == Purpose.DECRYPT ? new KeySelectorResultImpl(key) : null;
      }
    };
  }

  /** Key transports: algorithm, parameters, key-encryption key, key-decryption key. */
  static Object[][] transports() throws Exception {
    SecretKey kek = KeyGenerator.getInstance("DESede").generateKey();
    return new Object[][] {
      { "rsa-oaep-mgf1p", new RSAOAEPParameterSpec(new DigestMethodImpl(DigestMethod.SHA256, null), LABEL),
        rsa.getPublic(), rsa.getPrivate() },
      { "rsa-1_5", null, rsa.getPublic(), rsa.getPrivate() },
      { "kw-tripledes", null, kek, kek },
    };
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
  }

  static String serialize(Node node) throws Exception {
    StringWriter w = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(w));
    return w.toString();
  }

  static Element first(Document doc, String ns, String localName) {
    return (Element) doc.getElementsByTagNameNS(ns, localName).item(0);
  }

  static NodeList nodes(Node... nodes) {
    final List<Node> list = new ArrayList<Node>(List.of(nodes));
    return new NodeList() {
      public Node item(int i) { return i < list.size() ? list.get(i) : null; }
      public int getLength() { return list.size(); }
    };
  }

  /**
   * Asserts that two trees are equal but for where namespaces are declared: the plaintext carries
   * the declarations in scope, which are redundant once it is back in place.
   */
  static void assertSameXML(Document expected, Document actual) throws Exception {
    for (Document d : new Document[] { expected, actual }) {
      stripNSDeclarations(d.getDocumentElement());
      d.getDocumentElement().normalize();
    }
    assertTrue(serialize(actual), expected.getDocumentElement().isEqualNode(actual.getDocumentElement()));
  }

  static void stripNSDeclarations(Element e) {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = attrs.getLength() - 1; i >= 0; i--) {
      if ("http://www.w3.org/2000/xmlns/".equals(attrs.item(i).getNamespaceURI())) {
        e.removeAttributeNode((Attr) attrs.item(i));
      }
    }
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
      if (c instanceof Element) {
        stripNSDeclarations((Element) c);
      }
    }
  }

  /** Creates an EncryptedKey carrying dataKey for the transport, encrypted but not marshalled. */
  static EncryptedKey encryptedKey(Object[] transport, Key dataKey) throws Exception {
    EncryptionMethod em = f.newEncryptionMethod(ENC + transport[0], null,
        (EncryptionMethodParameterSpec) transport[1]);
    EncryptedKey ek = f.newEncryptedKey(new ToBeEncryptedKey(dataKey), em, null, null, null, null, null, null);
    ek.encrypt(new DOMEncryptContext((Key) transport[2], null));
    return ek;
  }

  /**
   * Encrypts the nodes in place (tripledes-cbc, the key in an EncryptedKey in the KeyInfo),
   * serializes and parses the document and returns the EncryptedData unmarshalled from it.
   */
  static EncryptedData encryptAndReparse(Document doc, NodeList nodes, String type, CanonicalizationMethod c14n,
      Object[] transport, DOMDecryptContext[] context, Key decryptionKey) throws Exception {
    List<String> texts = new ArrayList<String>();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node text = nodes.item(i) instanceof Element ? nodes.item(i).getFirstChild() : null;
      if (text instanceof Text) {
        texts.add(text.getNodeValue());
      }
    }
    SecretKey dataKey = KeyGenerator.getInstance("DESede").generateKey();
    EncryptedData ed = f.newEncryptedData(new DOMToBeEncryptedXML(nodes, c14n, ENC + type, null, null),
        f.newEncryptionMethod(ENC + "tripledes-cbc", null, null),
        new KeyInfoImpl(List.of(encryptedKey(transport, dataKey))), null, "ed");
    ed.encrypt(new DOMEncryptContext(dataKey, null));
    String xml = serialize(doc);
    for (String text : texts) {
      assertFalse(xml, xml.contains(text));
    }
    Document parsed = parse(xml);
    context[0] = new DOMDecryptContext(selector(decryptionKey), first(parsed, ENC, "EncryptedData"));
    return (EncryptedData) f.unmarshalEncryptedType(context[0]);
  }

  /** Element and content, plainly serialized and canonicalized, under each key transport. */
  @Test
  public void elementAndContent() throws Exception {
    CanonicalizationMethod c14n = f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, null);
    for (Object[] transport : transports()) {
      for (CanonicalizationMethod cm : new CanonicalizationMethod[] { null, c14n }) {
        for (String type : new String[] { "Element", "Content" }) {
          Document doc = parse(DOC);
          Element a = first(doc, null, "a");
          NodeList nodes = type.equals("Element") ? nodes(a.getFirstChild()) : a.getChildNodes();
          DOMDecryptContext[] ctx = new DOMDecryptContext[1];
          EncryptedData ed = encryptAndReparse(doc, nodes, type, cm, transport, ctx, (Key) transport[3]);
          assertEquals(ENC + type, ed.getType());
          assertEquals("ed", ed.getId());
          ed.decryptAndReplace(ctx[0]);
          Document restored = ctx[0].getEncryptedData().getOwnerDocument();
          assertSameXML(parse(DOC), restored);
        }
      }
    }
  }

  /** The document element, canonicalized, takes the place of the document's element and back. */
  @Test
  public void documentElement() throws Exception {
    Document doc = parse(DOC);
    DOMDecryptContext[] ctx = new DOMDecryptContext[1];
    EncryptedData ed = encryptAndReparse(doc, nodes(doc.getDocumentElement()), "Element",
        f.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS, null), transports()[0], ctx,
        rsa.getPrivate());
    ed.decryptAndReplace(ctx[0]);
    assertSameXML(parse(DOC), ctx[0].getEncryptedData().getOwnerDocument());
  }

  /** The RSAOAEPParameterSpec marshals as OAEPparams and DigestMethod and unmarshals back. */
  @Test
  public void oaepParameters() throws Exception {
    Object[] oaep = transports()[0];
    Document doc = parse(DOC);
    DOMDecryptContext[] ctx = new DOMDecryptContext[1];
    EncryptedData ed = encryptAndReparse(doc, nodes(first(doc, null, "d")), "Element", null, oaep, ctx,
        rsa.getPrivate());
    Element em = first(ctx[0].getEncryptedData().getOwnerDocument(), ENC, "OAEPparams");
    assertEquals("EncryptionMethod", em.getParentNode().getLocalName());
    assertEquals(1, ((Element) em.getParentNode()).getElementsByTagNameNS(XMLSignature.XMLNS, "DigestMethod").getLength());
    EncryptedKey ek = (EncryptedKey) ed.getKeyInfo().getContent().get(0);
    RSAOAEPParameterSpec spec = (RSAOAEPParameterSpec) ek.getEncryptionMethod().getParameterSpec();
    assertArrayEquals(LABEL, spec.getOAEPParams());
    assertEquals(DigestMethod.SHA256, spec.getDigestMethod().getAlgorithm());
  }

  /**
   * An octet stream, put where the context says, gives the cipher text its CipherValue holds and
   * decrypts back to the same bytes.
   */
  @Test
  public void octetStream() throws Exception {
    byte[] data = "some octets \u0000\u00ff".getBytes(StandardCharsets.UTF_8);
    SecretKey key = KeyGenerator.getInstance("DESede").generateKey();
    Document doc = parse("<r><s/></r>");
    EncryptedData ed = f.newEncryptedData(
        new ToBeEncryptedOctetStream(new ByteArrayInputStream(data), null, "application/octet-stream", null),
        f.newEncryptionMethod(ENC + "tripledes-cbc", null, null), null, null, null);
    Element root = doc.getDocumentElement();
    ed.encrypt(new DOMEncryptContext(key, root, root.getFirstChild()));
    assertEquals("EncryptedData", root.getFirstChild().getLocalName());
    assertArrayEquals(Base64.getMimeDecoder().decode(first(doc, ENC, "CipherValue").getTextContent()),
        ed.getCipherText().readAllBytes());
    Document parsed = parse(serialize(doc));
    DOMDecryptContext ctx = new DOMDecryptContext(selector(key), first(parsed, ENC, "EncryptedData"));
    EncryptedData ed2 = (EncryptedData) f.unmarshalEncryptedType(ctx);
    assertEquals("application/octet-stream", ed2.getMimeType());
    assertArrayEquals(data, ed2.decrypt(ctx).readAllBytes());
  }

  /** The cipher text lies in a file, base64 encoded, reached through a CipherReference. */
  @Test
  public void cipherReference() throws Exception {
    byte[] data = "referenced octets".getBytes(StandardCharsets.UTF_8);
    SecretKey key = KeyGenerator.getInstance("DESede").generateKey();
    File file = tmp.newFile("cipher.b64");
    Document doc = parse("<r/>");
    EncryptedData ed = f.newEncryptedData(
        new ToBeEncryptedOctetStream(new ByteArrayInputStream(data), null, null, null),
        f.newEncryptionMethod(ENC + "tripledes-cbc", null, null), null, null, null,
        f.newCipherReference(file.toURI().toString(), List.of(new TransformImpl(Transform.BASE64, null))));
    ed.encrypt(new DOMEncryptContext(key, doc.getDocumentElement()));
    Files.write(file.toPath(), Base64.getMimeEncoder().encode(ed.getCipherText().readAllBytes()));
    Document parsed = parse(serialize(doc));
    DOMDecryptContext ctx = new DOMDecryptContext(selector(key), first(parsed, ENC, "EncryptedData"));
    EncryptedData ed2 = (EncryptedData) f.unmarshalEncryptedType(ctx);
    assertEquals(1, ((CipherReference) ed2.getCipherData()).getTransforms().size());
    assertArrayEquals(data, ed2.decrypt(ctx).readAllBytes());
  }

  static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

  /** EncryptionProperties, ReferenceList, KeySize and CarriedKeyName marshal and unmarshal. */
  @Test
  public void encryptedKeyStructures() throws Exception {
    SecretKey kek = KeyGenerator.getInstance("DESede").generateKey();
    SecretKey key = KeyGenerator.getInstance("DESede").generateKey();
    Document doc = parse("<r><t:time xmlns:t=\"urn:t\">noon</t:time></r>");
    Element time = first(doc, "urn:t", "time");
    Attr lang = doc.createAttributeNS(XML_NS, "xml:lang");
    lang.setValue("en");
    EncryptionProperty prop = f.newEncryptionProperty(List.of(new javax.xml.crypto.dom.DOMStructure(time)),
        "#ed", "p1", java.util.Map.of("lang", lang));
    EncryptionProperties props = f.newEncryptionProperties(List.of(prop), "ps");
    List<ReferenceType> refs = List.of(f.newDataReference("#ed", null), f.newKeyReference("#ek2", null));
    EncryptedKey ek = f.newEncryptedKey(new ToBeEncryptedKey(key),
        f.newEncryptionMethod(ENC + "kw-tripledes", 192, null), null, props, refs, "ek1", "Shared key", "Bob");
    ek.encrypt(new DOMEncryptContext(kek, doc.getDocumentElement()));
    doc.getDocumentElement().removeChild(time);

    Document parsed = parse(serialize(doc));
    DOMDecryptContext ctx = new DOMDecryptContext(kek, first(parsed, ENC, "EncryptedKey"));
    EncryptedKey ek2 = (EncryptedKey) f.unmarshalEncryptedType(ctx);
    assertEquals("ek1", ek2.getId());
    assertEquals("Shared key", ek2.getCarriedKeyName());
    assertEquals("Bob", ek2.getRecipient());
    assertEquals(Integer.valueOf(192), ek2.getEncryptionMethod().getKeySize());
    List<?> refs2 = ek2.getReferenceList();
    assertEquals(2, refs2.size());
    assertTrue(refs2.get(0) instanceof DataReference);
    assertTrue(refs2.get(1) instanceof KeyReference);
    assertEquals("#ek2", ((ReferenceType) refs2.get(1)).getURI());
    EncryptionProperties props2 = ek2.getEncryptionProperties();
    assertEquals("ps", props2.getId());
    EncryptionProperty prop2 = (EncryptionProperty) props2.getProperties().get(0);
    assertEquals("#ed", prop2.getTarget());
    assertEquals("p1", prop2.getId());
    Node content = ((iaik.xml.crypto.dom.DOMStructure) prop2.getContent().get(0)).getNode();
    assertEquals("urn:t", content.getNamespaceURI());
    assertEquals("noon", content.getTextContent());
    // the unmarshalled property marshals again, with its xml:lang, into another document
    Element other = parse("<o/>").getDocumentElement();
    ((iaik.xml.crypto.dom.DOMStructure) prop2).marshal(new iaik.xml.crypto.dom.DOMCryptoContext(), other, null);
    assertEquals("en", ((Element) other.getFirstChild()).getAttributeNS(XML_NS, "lang"));
    Key key2 = ek2.decryptKey(ctx, f.newEncryptionMethod(ENC + "tripledes-cbc", null, null));
    assertArrayEquals(key.getEncoded(), key2.getEncoded());
  }

  static void assertFails(String message, ThrowingRunnable call) {
    String actual = assertThrows(XMLEncryptionException.class, call).getMessage();
    assertTrue(actual, actual.contains(message));
  }

  /** The error paths the code checks. */
  @Test
  public void errors() throws Exception {
    Object[] oaep = transports()[0];
    DOMDecryptContext[] ctx = new DOMDecryptContext[3];
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    Key[] keys = { rsa.getPrivate(), kpg.generateKeyPair().getPrivate(), rsa.getPrivate() };
    EncryptedData[] eds = new EncryptedData[3];
    for (int i = 0; i < 3; i++) {
      Document doc = parse(DOC);
      DOMDecryptContext[] c = new DOMDecryptContext[1];
      eds[i] = encryptAndReparse(doc, nodes(first(doc, null, "d")), "Element", null, oaep, c, keys[i]);
      ctx[i] = c[0];
    }
    ctx[0].setKeySelector(null);
    assertFails("No KeySelector", () -> eds[0].decryptAndReplace(ctx[0]));
    assertFails("Failed to decrypt EncryptedKey", () -> eds[1].decryptAndReplace(ctx[1]));
    eds[2].decryptAndReplace(ctx[2]);
    assertFails("already been replaced", () -> eds[2].decryptAndReplace(ctx[2]));

    Element a = first(parse(DOC), null, "a");
    SecretKey key = KeyGenerator.getInstance("DESede").generateKey();
    String[] messages = { "empty node list", "must be siblings" };
    NodeList[] lists = { nodes(), nodes(a.getFirstChild(), a.getLastChild()) };
    for (int i = 0; i < 2; i++) {
      EncryptedData bad = f.newEncryptedData(new DOMToBeEncryptedXML(lists[i], null, ENC + "Content", null, null),
          f.newEncryptionMethod(ENC + "tripledes-cbc", null, null), null, null, null);
      assertFails(messages[i], () -> bad.encrypt(new DOMEncryptContext(key, null)));
    }
  }
}
