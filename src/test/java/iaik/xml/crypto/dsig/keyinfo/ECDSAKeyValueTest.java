/*
 * Checks ECDSAKeyValue elements in the xmldsig-more namespace. EccelerateDSAKeyValueImpl marshals
 * a library EC public key into a new document, marshal serializes and reparses it, and
 * DOMStructure.getInstance unmarshals it so that assertSameKey can compare each curve parameter
 * and the point. Keys on standardized curves are written with a NamedCurve URN, and keys with
 * explicit parameters as ExplicitParams for prime and binary fields. One test puts such a key into
 * the KeyInfo of a signed document and validates through a key selector; another expects
 * MarshalException for unknown URNs and for keys without parameters.
 */
package iaik.xml.crypto.dsig.keyinfo;

import static org.junit.Assert.*;

import iaik.security.ec.common.ECParameterSpec;
import iaik.security.ec.common.ECPublicKey;
import iaik.security.ec.common.ECStandardizedParameterFactory;
import iaik.security.ec.common.EllipticCurve;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.SignatureMethodImpl;
import iaik.xml.crypto.dsig.SignedInfoImpl;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.utils.IndependentKeySelectorImpl;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * RFC 4050 ECDSAKeyValue: named curve and explicit (prime and binary field) parameters.
 */
public class ECDSAKeyValueTest {

  static final String NS = "http://www.w3.org/2001/04/xmldsig-more#";

  /** The key the ECDSAKeyValue takes, for a JDK EC key on a named curve. */
  static ECPublicKey toVendorKey(java.security.interfaces.ECPublicKey key) throws Exception {
    // Initialized with the JDK key's parameters and asked for an ECGenParameterSpec,
    // AlgorithmParameters reports the curve's OID as the name. That OID selects the library's
    // standardized parameters, and the point W is reused. The key must therefore be on a named
    // curve.
    AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
    ap.init(key.getParams());
    String oid = ap.getParameterSpec(ECGenParameterSpec.class).getName();
    return new ECPublicKey(ECStandardizedParameterFactory.getParametersByOID(oid), key.getW());
  }

  static KeyPair generate(String curve, boolean bc) throws Exception {
    // explicitBinaryField passes true to generate its sect curve keys with BouncyCastle; the other
    // tests use the default provider.
    KeyPairGenerator kpg = bc ? KeyPairGenerator.getInstance("EC", new BouncyCastleProvider())
        : KeyPairGenerator.getInstance("EC");
    kpg.initialize(new ECGenParameterSpec(curve));
    return kpg.generateKeyPair();
  }

  /** Marshals the structure into a root element, then serializes and parses the document again. */
  static Element marshal(DOMStructure structure) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().newDocument();
    // The root lives in urn:test, so the marshalled structure becomes its child, and the root
    // itself is never part of the result.
    Element root = (Element) doc.appendChild(doc.createElementNS("urn:test", "t:Root"));
    structure.marshal(new DOMCryptoContext(), root, null);
    StringWriter sw = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
    // Reparsing makes unmarshalling work on parsed text rather than the DOM built in memory.
    // getFirstChild then finds the structure because it is the root's only child and the identity
    // transformer adds no indentation.
    doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(sw.toString().getBytes("UTF-8")));
    return (Element) doc.getDocumentElement().getFirstChild();
  }

  static ECPublicKey roundTrip(ECPublicKey key, String domainParams) throws Exception {
    Element e = marshal(new EccelerateDSAKeyValueImpl(key));
    assertEquals(NS, e.getNamespaceURI());
    assertEquals("ECDSAKeyValue", e.getLocalName());
    // Exactly one NamedCurve or ExplicitParams element must be present, as the caller names.
    assertEquals(1, e.getElementsByTagNameNS(NS, domainParams).getLength());
    DOMStructure s = DOMStructure.getInstance(e, new DOMCryptoContext());
    // The cast requires getInstance to return an EccelerateDSAKeyValueImpl for an ECDSAKeyValue
    // element.
    return (ECPublicKey) ((EccelerateDSAKeyValueImpl) s).getPublicKey();
  }

  static void assertSameKey(ECPublicKey expected, ECPublicKey actual) {
    ECParameterSpec ep = expected.getParams(), ap = actual.getParams();
    assertEquals(ep.getCurve(), ap.getCurve()); // field, a, b
    // The seed is compared apart from the curve.
    assertArrayEquals(ep.getCurve().getSeed(), ap.getCurve().getSeed());
    assertEquals(ep.getGenerator(), ap.getGenerator());
    assertEquals(ep.getOrder(), ap.getOrder());
    assertEquals(ep.getCofactor(), ap.getCofactor());
    // For explicit parameters both OIDs are null, so this also checks that no OID is invented on
    // unmarshalling.
    assertEquals(ep.getOID(), ap.getOID());
    assertEquals(expected.getW(), actual.getW());
  }

  /** An ECDSA-SHA256 signature whose KeyInfo holds the ECDSAKeyValue validates through the key selector. */
  @Test
  public void xmlSignatureWithECDSAKeyValue() throws Exception {
    // Provider registration is global for the JVM, so later tests also see these providers.
    Security.addProvider(new XSecProvider());
    Security.addProvider(new iaik.security.provider.IAIK()); // KeyFactory "ECDSA", which the key selector asks for
    KeyPair kp = generate("secp256r1", false);
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream("<doc>Hello</doc>".getBytes()));
    SignedInfoImpl si = new SignedInfoImpl(new CanonicalizationMethodImpl(CanonicalizationMethod.EXCLUSIVE, null),
        new SignatureMethodImpl(SignatureMethod.ECDSA_SHA256, null), Arrays.asList(new ReferenceImpl("",
            new DigestMethodImpl(DigestMethod.SHA256, null), Arrays.asList(new TransformImpl(Transform.ENVELOPED, null)), null, null)));
    KeyInfoImpl keyInfo = new KeyInfoImpl(Arrays.asList(
        new KeyValueImpl(toVendorKey((java.security.interfaces.ECPublicKey) kp.getPublic()))));
    new XMLSignatureImpl(si, keyInfo, null, null, null).sign(new DOMSignContext(kp.getPrivate(), doc.getDocumentElement()));
    StringWriter sw = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(sw));
    String xml = sw.toString();
    // The NamedCurve URN is the one namedCurve expects for a secp256r1 key.
    assertTrue(xml, xml.contains("ECDSAKeyValue") && xml.contains("urn:oid:1.2.840.10045.3.1.7"));
    for (String text : new String[] { xml, xml.replace("Hello", "Hallo") }) {
      doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
      Element sig = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
      // No key is passed in: the selector must take the public key from the ECDSAKeyValue. The
      // unchanged text must validate and the "Hallo" text must fail.
      DOMValidateContext ctx = new DOMValidateContext(new IndependentKeySelectorImpl(), sig);
      assertEquals(text == xml, new XMLSignatureImpl(ctx, sig).validate(ctx));
    }
  }

  @Test
  public void namedCurve() throws Exception {
    java.security.interfaces.ECPublicKey jdkKey =
        (java.security.interfaces.ECPublicKey) generate("secp256r1", false).getPublic();
    ECPublicKey key = toVendorKey(jdkKey);
    Element e = marshal(new EccelerateDSAKeyValueImpl(key));
    Element named = (Element) e.getElementsByTagNameNS(NS, "NamedCurve").item(0);
    // URN is an unqualified attribute holding the curve OID in urn:oid form.
    assertEquals("urn:oid:1.2.840.10045.3.1.7", named.getAttributeNS(null, "URN"));
    ECPublicKey back = roundTrip(key, "NamedCurve");
    assertSameKey(key, back);
    // The reconstructed key must also encode to the same bytes as the JDK key.
    assertArrayEquals(jdkKey.getEncoded(), back.getEncoded());
  }

  @Test
  public void explicitPrimeField() throws Exception {
    ECPublicKey named = toVendorKey((java.security.interfaces.ECPublicKey) generate("secp256r1", false).getPublic());
    ECParameterSpec p = named.getParams();
    byte[] seed = HexFormat.of().parseHex("c49d360886e704936a6678e1139d26b7819f7e90"); // X9.62 seed of P-256
    // The curve gets the named curve's field, coefficients and order plus the seed; the spec below
    // gets no OID, so the key marshals as ExplicitParams.
    EllipticCurve curve = EllipticCurve.getCurve(p.getCurve().getField(), p.getCurve().getA(),
        p.getCurve().getB(), p.getOrder(), seed);
    ECPublicKey key = new ECPublicKey(ECParameterSpec.getParameterSpec(curve, p.getGenerator(),
        p.getOrder(), p.getCofactor(), null, null), named.getW());
    ECPublicKey back = roundTrip(key, "ExplicitParams");
    // Explicit parameters carry no OID, and unmarshalling must not attach one.
    assertNull(back.getParams().getOID());
    assertSameKey(key, back);
  }

  /** sect163r2 has a pentanomial (K1, K2, K3), sect233k1 a trinomial (K). */
  @Test
  public void explicitBinaryField() throws Exception {
    // Each row holds the curve name, its OID and the element whose presence marks the reduction
    // polynomial's form.
    String[][] curves = { { "sect163r2", "1.3.132.0.15", "K1" }, { "sect233k1", "1.3.132.0.26", "K" } };
    for (String[] c : curves) {
      ECParameterSpec p = ECStandardizedParameterFactory.getParametersByOID(c[1]);
      // Rebuilt from the standardized parameters without an OID, so the key is written with
      // explicit parameters.
      ECParameterSpec explicit = ECParameterSpec.getParameterSpec(p.getCurve(), p.getGenerator(),
          p.getOrder(), p.getCofactor(), null, null);
      java.security.interfaces.ECPublicKey bcKey =
          (java.security.interfaces.ECPublicKey) generate(c[0], true).getPublic();
      // The BouncyCastle key supplies only a point on the same curve, paired with the library's
      // explicit parameters.
      ECPublicKey key = new ECPublicKey(explicit, bcKey.getW());
      Element e = marshal(new EccelerateDSAKeyValueImpl(key));
      assertEquals(c[0], 1, e.getElementsByTagNameNS(NS, c[2]).getLength());
      ECPublicKey back = roundTrip(key, "ExplicitParams");
      assertSameKey(key, back);
    }
  }

  @Test
  public void unknownCurveRefused() throws Exception {
    ECPublicKey key = toVendorKey((java.security.interfaces.ECPublicKey) generate("secp256r1", false).getPublic());
    // The first URN is in urn:oid form but names no known curve; the second is not in urn:oid form
    // at all.
    for (String urn : new String[] { "urn:oid:1.2.3.4", "urn:x" }) {
      Element e = marshal(new EccelerateDSAKeyValueImpl(key));
      ((Element) e.getElementsByTagNameNS(NS, "NamedCurve").item(0)).setAttributeNS(null, "URN", urn);
      try {
        DOMStructure.getInstance(e, new DOMCryptoContext());
        fail("unknown curve accepted: " + urn);
      } catch (MarshalException expected) {
      }
    }
    try { // implicit parameters cannot be marshalled
      // Null parameters make the key's domain implicit; marshalling must throw MarshalException
      // rather than write an ECDSAKeyValue.
      marshal(new EccelerateDSAKeyValueImpl(new ECPublicKey(null, key.getW())));
      fail("implicit parameters marshalled");
    } catch (MarshalException expected) {
    }
  }
}
