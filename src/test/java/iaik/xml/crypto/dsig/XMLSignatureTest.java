/*
 * Checks XML signatures end to end: each test builds SignedInfo, Reference and method objects with
 * the library's Impl constructors, signs them into a parsed copy of DOC, and serializes the result
 * to text. The validate helper then parses that text, unmarshals the ds:Signature and runs core
 * validation. Negative cases change the serialized text before it is parsed again, so they go
 * through unmarshalling as well as verification. setUp registers the provider and creates the RSA,
 * DSA and EC key pairs once; every test shares them. The hooks test writes static fields of
 * XMLSignatureImpl and clears them in a finally block, so other tests run without hooks.
 */
package iaik.xml.crypto.dsig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.spec.RSASSAPSSParameterImpl;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * J5: XML Signatures built with the constructors of this library, signed into a document,
 * serialized, parsed, unmarshalled with {@link XMLSignatureImpl#XMLSignatureImpl(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node)}
 * and validated.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class XMLSignatureTest {

  // foo:data carries Id d1 and declares no prefix of its own, while other lies outside it. Tests
  // change "Hello" to break a digest and "text" to change content that is not referenced.
  static final String DOC = "<doc xmlns:foo='urn:foo'><foo:data Id='d1'>Hello</foo:data><other>text</other></doc>";

  static KeyPair rsa, dsa, ec;

  @BeforeClass
  public static void setUp() throws Exception {
    // Registered before any lookup in the tests; addProvider appends it after the providers
    // already installed.
    Security.addProvider(new XSecProvider());
    rsa = generate("RSA", 2048);
    dsa = generate("DSA", 2048);
    ec = generate("EC", 256);
  }

  // For RSA and DSA the size is the key length in bits; for EC it selects the default provider's
  // curve of that field size.
  static KeyPair generate(String algorithm, int size) throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance(algorithm);
    kpg.initialize(size);
    return kpg.generateKeyPair();
  }

  // ---------------------------------------------------------------- helpers

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed so that getElementsByTagNameNS finds the ds: elements and
    // prefixed names such as foo:data keep their namespace.
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  static String serialize(Document doc) throws Exception {
    StringWriter w = new StringWriter();
    // An identity Transformer writes the DOM as text, so every signature makes a real
    // serialize-and-parse trip before validation.
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
    return w.toString();
  }

  // Each transform URI becomes a parameterless TransformImpl, kept in argument order. With no URIs
  // the list is empty rather than null. The digest is always SHA-256, and the reference gets no Id
  // or Type.
  static ReferenceImpl reference(String uri, String... transforms) throws Exception {
    List list = new ArrayList();
    for (String t : transforms) {
      list.add(new TransformImpl(t, null));
    }
    return new ReferenceImpl(uri, new DigestMethodImpl(DigestMethod.SHA256, null), list, null, null);
  }

  // Arrays.asList keeps the order of the references. Either spec may be null for methods that take
  // no parameters.
  static SignedInfoImpl signedInfo(String c14n, C14NMethodParameterSpec c14nSpec, String method,
      SignatureMethodParameterSpec spec, Reference... refs) throws Exception {
    return new SignedInfoImpl(new CanonicalizationMethodImpl(c14n, c14nSpec),
        new SignatureMethodImpl(method, spec), Arrays.asList(refs));
  }

  /** Signs an enveloped signature over DOC and returns the serialized document. */
  static String signEnveloped(SignedInfoImpl si, Key key) throws Exception {
    Document doc = parse(DOC);
    // The sign context's parent is the document element, so the ds:Signature is appended inside
    // doc. The enveloped transform removes it again when the reference is digested. The four nulls
    // leave out KeyInfo, objects, the signature Id and the SignatureValue Id.
    new XMLSignatureImpl(si, null, null, null, null).sign(new DOMSignContext(key, doc.getDocumentElement()));
    return serialize(doc);
  }

  /** Parses the text, unmarshals its ds:Signature and validates it with the key. */
  static boolean validate(String xml, Key key) throws Exception {
    Document doc = parse(xml);
    // Takes the first ds:Signature; every document built here holds exactly one.
    Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    DOMValidateContext ctx = new DOMValidateContext(key, sig);
    // The parser does not treat Id as an ID attribute, so each element carrying one is registered
    // on the context. Without this, "#d1", "#data" and "#manifest" could not be dereferenced
    // during validation.
    NodeList all = doc.getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++) {
      if (((Element) all.item(i)).hasAttribute("Id")) {
        ctx.setIdAttributeNS((Element) all.item(i), null, "Id");
      }
    }
    // Unmarshals with the same context that is then used to validate, so the registered Ids apply
    // to both steps.
    return new XMLSignatureImpl(ctx, sig).validate(ctx);
  }

  /** Returns the decoded SignatureValue of the serialized signature. */
  static byte[] valueOf(String xml) throws Exception {
    // The MIME decoder accepts line breaks inside the base64 text of SignatureValue.
    return Base64.getMimeDecoder().decode(parse(xml).getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue")
        .item(0).getTextContent());
  }

  // ---------------------------------------------------------------- the forms of J5

  /** Enveloped RSA-SHA256 with each C14N: valid; a changed character or a wrong key fails. */
  @Test
  public void envelopedRsaSha256() throws Exception {
    // Only the SignedInfo canonicalization varies between runs. The reference always applies
    // ENVELOPED and then EXCLUSIVE.
    String[] c14ns = { CanonicalizationMethod.INCLUSIVE, CanonicalizationMethod.EXCLUSIVE,
        CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS };
    // A different RSA key of the same size, so the wrong-key case differs only in the key itself.
    Key otherKey = generate("RSA", 2048).getPublic();
    for (String c14n : c14ns) {
      String xml = signEnveloped(signedInfo(c14n, null, SignatureMethod.RSA_SHA256, null,
          reference("", Transform.ENVELOPED, CanonicalizationMethod.EXCLUSIVE)), rsa.getPrivate());
      assertTrue(c14n, xml.contains("Algorithm=\"" + c14n + "\""));
      assertTrue(c14n, validate(xml, rsa.getPublic()));
      // "Hallo" keeps the length but changes the digest of the whole-document reference.
      assertFalse(c14n, validate(xml.replace("Hello", "Hallo"), rsa.getPublic()));
      assertFalse(c14n, validate(xml, otherKey));
    }
  }

  /** A detached same-document reference (#id) to an element of the document. */
  @Test
  public void detachedIdReference() throws Exception {
    Document doc = parse(DOC);
    // The first child is foo:data because DOC has no whitespace text between its elements.
    Element data = (Element) doc.getDocumentElement().getFirstChild();
    DOMSignContext sc = new DOMSignContext(rsa.getPrivate(), doc.getDocumentElement());
    // Registering Id on the sign context lets "#d1" resolve while signing. The validate helper
    // registers it again on the parsed copy.
    sc.setIdAttributeNS(data, null, "Id");
    // The reference has no transforms and digests only the foo:data subtree. The signature is
    // appended to doc, outside that subtree, so no enveloped transform is needed; "sig" becomes
    // the signature's Id.
    new XMLSignatureImpl(signedInfo(CanonicalizationMethod.INCLUSIVE, null, SignatureMethod.RSA_SHA256,
        null, reference("#d1")), null, null, "sig", null).sign(sc);
    String xml = serialize(doc);
    assertTrue(xml.contains("URI=\"#d1\""));
    assertTrue(validate(xml, rsa.getPublic()));
    // the referenced content changed, the rest of the document did not matter
    assertFalse(validate(xml.replace("Hello", "Hello!"), rsa.getPublic()));
    // other is outside the referenced subtree, so changing it leaves the signature valid.
    assertTrue(validate(xml.replace(">text<", ">TEXT<"), rsa.getPublic()));
  }

  /** An enveloping signature: a ds:Object holding a Manifest, whose reference is digested too. */
  @Test
  public void envelopingObjectWithManifest() throws Exception {
    Document out = parse("<root/>");
    // The element is imported into out so that it belongs to the output document before
    // DOMStructure wraps it.
    Element data = (Element) out.importNode(parse(DOC).getDocumentElement().getFirstChild(), true);
    // The object gets Id "data" (the target of the Manifest's "#data"), MIME type text/xml and no
    // encoding.
    XMLObjectImpl dataObject = new XMLObjectImpl(Arrays.asList(new DOMStructure(data)), "data", "text/xml", null);
    ManifestImpl manifest = new ManifestImpl(Arrays.asList(reference("#data")), "manifest");
    XMLObjectImpl manifestObject = new XMLObjectImpl(Arrays.asList(manifest), null, null, null);
    // The type is the Manifest type URI and transforms are null. This is the only reference in
    // SignedInfo, so only the Manifest's bytes are digested directly.
    Reference toManifest = new ReferenceImpl("#manifest", new DigestMethodImpl(DigestMethod.SHA256, null),
        null, "http://www.w3.org/2000/09/xmldsig#Manifest", null);
    XMLSignatureImpl signature = new XMLSignatureImpl(signedInfo(CanonicalizationMethod.EXCLUSIVE, null,
        SignatureMethod.RSA_SHA256, null, toManifest), null, Arrays.asList(dataObject, manifestObject), null, null);
    signature.sign(new DOMSignContext(rsa.getPrivate(), out.getDocumentElement()));
    String xml = serialize(out);
    // Shows the expected layout: the Manifest object has no attributes, and the Manifest's
    // reference carries URI only.
    assertTrue(xml, xml.contains("<ds:Object><ds:Manifest Id=\"manifest\"><ds:Reference URI=\"#data\">"));
    assertTrue(validate(xml, rsa.getPublic()));
    // the Manifest's DigestValue is signed, the data only through it (core validation does not
    // check Manifest references): a changed Manifest digest fails, changed data does not
    String changed = xml.replaceAll("(<ds:Manifest.*?<ds:DigestValue>).", "$1A");
    assertNotEquals(xml, changed);
    assertFalse(validate(changed, rsa.getPublic()));
    assertTrue(validate(xml.replace("Hello", "Hallo"), rsa.getPublic()));
    // unmarshalled: the Manifest's reference validates, and fails on changed data
    for (String text : new String[] { xml, xml.replace("Hello", "Hallo") }) {
      Document parsed = parse(text);
      Element sig = (Element) parsed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
      DOMValidateContext ctx = new DOMValidateContext(rsa.getPublic(), sig);
      XMLSignatureImpl u = new XMLSignatureImpl(ctx, sig);
      // Objects unmarshal in marshalled order: index 0 is the data object, and index 1 holds the
      // Manifest as its first content.
      ManifestImpl m = (ManifestImpl) ((XMLObjectImpl) u.getObjects().get(1)).getContent().get(0);
      assertEquals("text/xml", ((XMLObjectImpl) u.getObjects().get(0)).getMimeType());
      // text == xml is an identity test, true only for the unchanged string. replace returns a new
      // string here because "Hello" occurs. So the Manifest reference must validate for the
      // original and fail for the changed data.
      assertEquals(text == xml, ((Reference) m.getReferences().get(0)).validate(ctx));
    }
  }

  /** Exclusive C14N with an InclusiveNamespaces prefix list renders the listed namespace. */
  @Test
  public void exclusiveC14NWithPrefixList() throws Exception {
    // Runs once without parameters and once with the single prefix foo. Every expectation below
    // switches on spec != null.
    for (ExcC14NParameterSpec spec : new ExcC14NParameterSpec[] { null,
        new ExcC14NParameterSpec(Collections.singletonList("foo")) }) {
      Document doc = parse(DOC);
      SignedInfoImpl si = signedInfo(CanonicalizationMethod.EXCLUSIVE, spec, SignatureMethod.RSA_SHA256, null,
          reference("", Transform.ENVELOPED));
      new XMLSignatureImpl(si, null, null, null, null).sign(new DOMSignContext(rsa.getPrivate(), doc.getDocumentElement()));
      // The SignedInfo bytes as canonicalized at signing time, read whole from the returned
      // stream.
      String canonical = new String(si.getCanonicalizedData().readAllBytes(), StandardCharsets.UTF_8);
      String xml = serialize(doc);
      // No element inside SignedInfo uses foo. xmlns:foo, declared on doc, is therefore rendered
      // on SignedInfo only when the prefix list names it.
      assertEquals(canonical, spec != null, canonical.startsWith("<ds:SignedInfo xmlns:ds=\"" + XMLSignature.XMLNS
          + "\" xmlns:foo=\"urn:foo\">"));
      // The InclusiveNamespaces element with PrefixList="foo" is written only when a spec is
      // given.
      assertEquals(xml, spec != null, xml.contains("InclusiveNamespaces") && xml.contains("PrefixList=\"foo\""));
      // valid only if the unmarshalled method reads the prefix list again
      assertTrue(validate(xml, rsa.getPublic()));
      // unmarshalled nowhere, as XML Encryption uses it: the prefix list still applies
      Data c14n = new CanonicalizationMethodImpl(CanonicalizationMethod.EXCLUSIVE, spec).transform(
          new DOMNodeSetData(new Traverser(doc.getElementsByTagName("other").item(0), true, false)), new DOMCryptoContext());
      assertEquals(spec != null ? "<other xmlns:foo=\"urn:foo\">text</other>" : "<other>text</other>",
          new String(((OctetStreamData) c14n).getOctetStream().readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** HMAC-SHA256 with HMACOutputLength 128: a 16 byte value; a wrong key fails. */
  @Test
  public void hmacSha256OutputLength128() throws Exception {
    // A 32-byte ASCII key for HMAC-SHA256.
    Key key = new SecretKeySpec("0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII), "HmacSHA256");
    // HMACParameterSpec(128) truncates the MAC to 128 bits, so the SignatureValue holds 128 / 8 =
    // 16 bytes.
    String xml = signEnveloped(signedInfo(CanonicalizationMethod.INCLUSIVE, null, SignatureMethod.HMAC_SHA256,
        new HMACParameterSpec(128), reference("", Transform.ENVELOPED)), key);
    assertTrue(xml, xml.contains("<ds:HMACOutputLength>128</ds:HMACOutputLength>"));
    assertEquals(16, valueOf(xml).length);
    assertTrue(validate(xml, key));
    // A different 32-byte key must not verify the value.
    assertFalse(validate(xml, new SecretKeySpec(new byte[32], "HmacSHA256")));
    assertFalse(validate(xml.replace("Hello", "Hallo"), key));
  }

  /** DSA, ECDSA (r || s values of the key's size) and RSASSA-PSS (with its RSAPSSParams). */
  @Test
  public void dsaEcdsaRsaPss() throws Exception {
    // Each row holds the method URI, its parameters, the key pair and the expected SignatureValue
    // length in bytes. For DSA and ECDSA, r and s are each padded to the byte length of q or of
    // the curve order. A 256-bit order gives (256 + 7) / 8 = 32 bytes, so 64 in all. For RSA-PSS
    // the value has the modulus length, 2048 / 8 = 256.
    Object[][] rows = {
      { SignatureMethod.DSA_SHA256, null, dsa, 2 * ((((DSAKey) dsa.getPrivate()).getParams().getQ().bitLength() + 7) / 8) },
      { SignatureMethod.ECDSA_SHA256, null, ec, 2 * ((((ECKey) ec.getPrivate()).getParams().getOrder().bitLength() + 7) / 8) },
      { SignatureMethod.RSA_PSS, new RSASSAPSSParameterImpl(new DigestMethodImpl(DigestMethod.SHA256, null), 32, null, null, null), rsa, 256 },
    };
    for (Object[] row : rows) {
      KeyPair kp = (KeyPair) row[2];
      String xml = signEnveloped(signedInfo(CanonicalizationMethod.EXCLUSIVE, null, (String) row[0],
          (SignatureMethodParameterSpec) row[1], reference("", Transform.ENVELOPED)), kp.getPrivate());
      assertEquals((String) row[0], row[3], valueOf(xml).length);
      // Only the PSS row has parameters; its salt length must appear as an unprefixed SaltLength
      // element.
      assertTrue(xml, row[1] == null || xml.contains("<SaltLength>32</SaltLength>"));
      assertTrue(row[0] + xml, validate(xml, kp.getPublic()));
      assertFalse((String) row[0], validate(xml.replace("Hello", "Hallo"), kp.getPublic()));
    }
  }

  /** The processing hooks run around signing and verifying. */
  @Test
  public void hooks() throws Exception {
    // The hooks record their names in the order they run.
    final List calls = new ArrayList();
    // The lambdas ignore both arguments and only log the call.
    XMLSignatureImpl.PRE_SIGN_HOOK = (s, c) -> calls.add("preSign");
    XMLSignatureImpl.POST_SIGN_HOOK = (s, c) -> calls.add("postSign");
    XMLSignatureImpl.PRE_VERIFY_HOOK = (s, c) -> calls.add("preVerify");
    XMLSignatureImpl.POST_VERIFY_HOOK = (s, c) -> calls.add("postVerify");
    try {
      String xml = signEnveloped(signedInfo(CanonicalizationMethod.INCLUSIVE, null, SignatureMethod.RSA_SHA256,
          null, reference("", Transform.ENVELOPED)), rsa.getPrivate());
      assertTrue(validate(xml, rsa.getPublic()));
    } finally {
      // Cleared even if signing or validation fails, because the static hooks would otherwise fire
      // in other tests.
      XMLSignatureImpl.PRE_SIGN_HOOK = XMLSignatureImpl.POST_SIGN_HOOK = null;
      XMLSignatureImpl.PRE_VERIFY_HOOK = XMLSignatureImpl.POST_VERIFY_HOOK = null;
    }
    // The validate helper unmarshals a fresh XMLSignatureImpl, so the verify hooks are static and
    // apply to every instance. The order shows pre and post around sign, then around validate.
    assertEquals(Arrays.asList("preSign", "postSign", "preVerify", "postVerify"), calls);
  }

  /** Signing again with the sign-over property replaces the signature (and the digest). */
  @Test
  public void signOver() throws Exception {
    Document doc = parse(DOC);
    XMLSignatureImpl signature = new XMLSignatureImpl(signedInfo(CanonicalizationMethod.INCLUSIVE, null,
        SignatureMethod.RSA_SHA256, null, reference("", Transform.ENVELOPED)), null, null, null, null);
    signature.sign(new DOMSignContext(rsa.getPrivate(), doc.getDocumentElement()));
    String first = serialize(doc);
    // Changing other after the first signing breaks the enveloped digest of that signature.
    doc.getElementsByTagName("other").item(0).setTextContent("changed");
    DOMSignContext again = new DOMSignContext(rsa.getPrivate(), doc.getDocumentElement());
    // With SIGN_OVER set, signing the same object again must replace its ds:Signature, which the
    // two counts of one check, and recompute the reference digest.
    again.setProperty(DOMCryptoContext.SIGN_OVER, Boolean.TRUE);
    signature.sign(again);
    String second = serialize(doc);
    assertEquals(1, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength());
    assertEquals(1, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue").getLength());
    assertFalse(Arrays.equals(valueOf(first), valueOf(second)));
    assertTrue(validate(second, rsa.getPublic()));
    // The first signature fails on the changed content, so the second valid signature could only
    // come from a recomputed digest.
    assertFalse(validate(first.replace(">text<", ">changed<"), rsa.getPublic()));
  }

  // ---------------------------------------------------------------- error paths

  /** A changed digest fails its reference only; the calculated digest is kept. */
  @Test
  public void referenceDigestMismatch() throws Exception {
    String xml = signEnveloped(signedInfo(CanonicalizationMethod.INCLUSIVE, null, SignatureMethod.RSA_SHA256,
        null, reference("", Transform.ENVELOPED)), rsa.getPrivate());
    Document doc = parse(xml.replace("Hello", "Hallo"));
    Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    DOMValidateContext ctx = new DOMValidateContext(rsa.getPublic(), sig);
    XMLSignatureImpl s = new XMLSignatureImpl(ctx, sig);
    // Only the referenced data changed, so core validation fails through the reference. The
    // SignatureValue still verifies because SignedInfo itself is untouched.
    assertFalse(s.validate(ctx));
    Reference ref = (Reference) s.getSignedInfo().getReferences().get(0);
    assertFalse(ref.validate(ctx));
    // After validation the reference holds the digest computed from the changed document, which
    // differs from the stored DigestValue.
    assertFalse(Arrays.equals(ref.getDigestValue(), ref.getCalculatedDigestValue()));
    assertTrue(s.getSignatureValue().validate(ctx));
  }

  /** A signature missing a required part does not unmarshal. */
  @Test
  public void missingPartsThrowMarshalException() throws Exception {
    String xml = signEnveloped(signedInfo(CanonicalizationMethod.INCLUSIVE, null, SignatureMethod.RSA_SHA256,
        null, reference("", Transform.ENVELOPED)), rsa.getPrivate());
    // Each name is removed alone from a fresh parse. item(0) hits the SignedInfo-level
    // CanonicalizationMethod, since the reference's transforms are ds:Transform elements.
    String[] parts = { "SignedInfo", "CanonicalizationMethod", "SignatureMethod", "Reference", "DigestMethod",
        "DigestValue", "SignatureValue" };
    for (String part : parts) {
      Document doc = parse(xml);
      Element e = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, part).item(0);
      e.getParentNode().removeChild(e);
      // Looked up after the removal; the Signature element itself is never removed, so sig is not
      // null.
      Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
      assertThrows(part, MarshalException.class,
          () -> new XMLSignatureImpl(new DOMValidateContext(rsa.getPublic(), sig), sig));
    }
  }
}
