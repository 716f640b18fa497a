/*
 * Tests Diffie-Hellman key agreement in XML Encryption, with sender and recipient key pairs drawn
 * from one fixed standard group during setUp. agreement builds the sender's AgreementMethod, and
 * kek first sets a private key on it and then derives a kw-tripledes key against the peer's public
 * key. That order is required, and the private key stays on the method object until the next call
 * replaces it. The end-to-end test wraps a data key under the agreed key, encrypts an element,
 * serializes and reparses the document, and lets AgreementKeySelector derive the same key from the
 * OriginatorKeyInfo. The other tests check how the nonce and the digest change the key, and that
 * the AgreementMethod and the DHKeyValue survive marshalling.
 */
package iaik.xml.crypto.enc.keyinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import iaik.security.dh.ESDHParameterSpec;
import iaik.security.dh.ESDHPublicKey;
import iaik.security.dh.ESDHPublicKeySpec;
import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyValueImpl;
import iaik.xml.crypto.enc.spec.DHKeyAgreementParameterSpec;
import iaik.xml.crypto.utils.IndependentKeySelectorImpl;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.util.Collections;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.EncryptionMethod;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.XMLEncryptionFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.crypto.agreement.DHStandardGroups;
import org.bouncycastle.crypto.params.DHParameters;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * J9: an AgreementMethod (DH, KA-Nonce, DigestMethod, OriginatorKeyInfo with a DHKeyValue) agrees
 * the key that wraps (kw-tripledes) the data key of an EncryptedData; the DHKeyValue round trip.
 */
public class KeyAgreementTest {

  static final String XENC = "http://www.w3.org/2001/04/xmlenc#";
  static final String DH = XENC + "dh", KW = XENC + "kw-tripledes", CBC = XENC + "tripledes-cbc";
  /**
   * Fixed seed bytes for the ESDH public keys; dhKeyValueRoundTrip expects them to come back
   * unchanged.
   */
  static final byte[] SEED = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

  static XSecProvider xsec;
  static XMLEncryptionFactory factory;
  /**
   * Set once in setUp and shared by every test, so all keys come from the same group.
   */
  static KeyPair sender, recipient;

  @BeforeClass
  public static void setUp() throws Exception {
    xsec = new XSecProvider();
    Security.addProvider(xsec);
    // Registered because keyPair asks the KeyFactory for the "IAIK" provider by name.
    Security.addProvider(new IAIK());
    factory = XMLEncryptionFactory.getInstance("DOM", xsec);
    DHParameters g = DHStandardGroups.rfc7919_ffdhe2048; // a safe prime: q = (p-1)/2
    // Each call draws a fresh key pair in the same group, which both parties need to reach a
    // common secret.
    sender = keyPair(g.getP(), g.getP().shiftRight(1), g.getG());
    recipient = keyPair(g.getP(), g.getP().shiftRight(1), g.getG());
  }

  /** A DH key pair of the group; the public key as an ESDH key carrying q, seed and pgenCounter. */
  static KeyPair keyPair(BigInteger p, BigInteger q, BigInteger g) throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("DH");
    // The generic generator is given only p and g; q reaches the key only through the ESDH spec
    // below.
    kpg.initialize(new DHParameterSpec(p, g));
    KeyPair kp = kpg.generateKeyPair();
    // The generated Y is rewrapped with q, the seed and a pgenCounter of 300 as an ESDH key, so
    // its marshalled DHKeyValue carries those fields; the private key comes straight from the
    // generator.
    PublicKey pub = KeyFactory.getInstance("ESDH", "IAIK").generatePublic(
        new ESDHPublicKeySpec(((DHPublicKey) kp.getPublic()).getY(), p, q, g, SEED, 300));
    return new KeyPair(pub, kp.getPrivate());
  }

  /** The sender's AgreementMethod: its own DHKeyValue as OriginatorKeyInfo. */
  static AgreementMethodImpl agreement(byte[] nonce, String digest) throws Exception {
    // The recipient reads this sender public key back out of the OriginatorKeyInfo to derive the
    // key.
    KeyInfoImpl originator = new KeyInfoImpl(Collections.singletonList(new KeyValueImpl(sender.getPublic())));
    KeyInfoImpl recipientInfo = new KeyInfoImpl(Collections.singletonList(new KeyValueImpl(recipient.getPublic())));
    // A null digest passes no parameter spec; digestMethodIsHonouredAndUnmarshalled shows that
    // this gives the same key as SHA-1.
    return (AgreementMethodImpl) factory.newAgreementMethod(DH, nonce, originator, recipientInfo,
        digest == null ? null : new DHKeyAgreementParameterSpec(new DigestMethodImpl(digest, null)));
  }

  static SecretKey kek(AgreementMethodImpl am, PrivateKey priv, PublicKey peer) throws Exception {
    // This overwrites any private key set earlier on the same object, so the same method can be
    // reused from either side.
    am.setPrivateKey(priv);
    // The kw-tripledes method fixes the key type; nonceChangesKey checks that the result is 24
    // bytes long.
    return am.generateSecretKey(factory.newEncryptionMethod(KW, null, null), peer);
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
  }

  /** Serializes and parses the document again. */
  static Document reparse(Document doc) throws Exception {
    StringWriter out = new StringWriter();
    TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    // Going through text makes the receiving side work only from the serialized XML, not from live
    // objects.
    return parse(out.toString());
  }

  /** Marshals the structure under a root element, then serializes and parses the document. */
  static Element marshalAndParse(DOMStructure structure) throws Exception {
    Document doc = parse("<root/>");
    structure.marshal(new DOMCryptoContext(), doc.getDocumentElement(), null);
    // Relies on marshal adding its element as the root's only child.
    return (Element) reparse(doc).getDocumentElement().getFirstChild();
  }

  /** The recipient's selector: runs the AgreementMethod with its DH private key. */
  static class AgreementKeySelector extends IndependentKeySelectorImpl {
    /**
     * Receives the AgreementMethod unmarshalled from the EncryptedKey's KeyInfo.
     */
    protected KeySelectorResult select(AgreementMethod am, Purpose purpose, AlgorithmMethod method,
        XMLCryptoContext context) {
      try {
        // Assumes the first OriginatorKeyInfo entry is a KeyValue, as agreement writes it.
        KeyValue kv = (KeyValue) ((KeyInfo) am.getOriginatorKeyInfo()).getContent().get(0);
        ((AgreementMethodImpl) am).setPrivateKey(recipient.getPrivate());
        // The EncryptionMethod passed in decides which kind of key is derived.
        return new KeySelectorResultImpl(am.generateSecretKey((EncryptionMethod) method, kv.getPublicKey()));
      } catch (Exception e) {
        // select cannot throw checked exceptions, so any failure is rethrown unchecked.
        throw new RuntimeException(e);
      }
    }
  }

  @Test
  public void agreedKeyWrapsAndUnwrapsDataKey() throws Exception {
    Document doc = parse("<root><secret>agreed</secret></root>");
    SecretKey dataKey = KeyGenerator.getInstance("DESede").generateKey();
    AgreementMethodImpl am = agreement(new byte[] { 7, 7, 7 }, DigestMethod.SHA256);
    EncryptedKey ek = factory.newEncryptedKey(new ToBeEncryptedKey(dataKey),
        factory.newEncryptionMethod(KW, null, null), new KeyInfoImpl(Collections.singletonList(am)),
        null, null, null, null, null);
    // The sender derives the wrapping key from its private key and the recipient's public key.
    ek.encrypt(new DOMEncryptContext(kek(am, sender.getPrivate(), recipient.getPublic()), null));
    // The root's single child, the secret element, is encrypted as an Element.
    EncryptedData ed = factory.newEncryptedData(
        new DOMToBeEncryptedXML(doc.getDocumentElement().getChildNodes(), null, XENC + "Element", null, null),
        factory.newEncryptionMethod(CBC, null, null), new KeyInfoImpl(Collections.singletonList(ek)), null, null);
    ed.encrypt(new DOMEncryptContext(dataKey, null));

    Document received = reparse(doc);
    Element edElem = (Element) received.getElementsByTagNameNS(XENC, "EncryptedData").item(0);
    Element originator = (Element) received.getElementsByTagNameNS(XENC, "OriginatorKeyInfo").item(0);
    // Shows that the ESDH public key was marshalled as a DHKeyValue inside the OriginatorKeyInfo.
    assertEquals(1, originator.getElementsByTagNameNS(XENC, "DHKeyValue").getLength());
    // The plaintext element must not survive anywhere in the serialized document.
    assertEquals(0, received.getElementsByTagNameNS("*", "secret").getLength());
    DOMDecryptContext dc = new DOMDecryptContext(new AgreementKeySelector(), edElem);
    ((EncryptedData) factory.unmarshalEncryptedType(dc)).decryptAndReplace(dc);
    // After decryption the secret element takes back its place as the root's first child.
    Element secret = (Element) received.getDocumentElement().getFirstChild();
    assertEquals("secret", secret.getLocalName());
    assertEquals("agreed", secret.getTextContent());
  }

  @Test
  public void nonceChangesKey() throws Exception {
    byte[] a = kek(agreement(new byte[] { 1 }, null), sender.getPrivate(), recipient.getPublic()).getEncoded();
    byte[] b = kek(agreement(new byte[] { 2 }, null), sender.getPrivate(), recipient.getPublic()).getEncoded();
    byte[] none = kek(agreement(null, null), sender.getPrivate(), recipient.getPublic()).getEncoded();
    // 24 bytes is the 192-bit key size of kw-tripledes.
    assertEquals(24, a.length);
    assertFalse(java.util.Arrays.equals(a, b));
    // A null nonce also gives a different key from the nonce {1}.
    assertFalse(java.util.Arrays.equals(a, none));
    // both parties agree on the same key
    assertArrayEquals(a, kek(agreement(new byte[] { 1 }, null), recipient.getPrivate(), sender.getPublic()).getEncoded());
  }

  @Test
  public void digestMethodIsHonouredAndUnmarshalled() throws Exception {
    byte[] nonce = { 9, 8, 7 };
    AgreementMethodImpl sha256 = agreement(nonce, DigestMethod.SHA256);
    byte[] k256 = kek(sha256, sender.getPrivate(), recipient.getPublic()).getEncoded();
    byte[] k1 = kek(agreement(nonce, null), sender.getPrivate(), recipient.getPublic()).getEncoded();
    assertFalse(java.util.Arrays.equals(k1, k256));
    // Passing no digest gives the same key as naming SHA-1 explicitly.
    assertArrayEquals(k1, kek(agreement(nonce, DigestMethod.SHA1), sender.getPrivate(), recipient.getPublic()).getEncoded());
    AgreementMethodImpl unknown = agreement(nonce, "urn:no-such-digest");
    // The unknown digest URI is accepted when the method is built at 697 and fails only when a key
    // is derived.
    assertThrows(XMLEncryptionException.class, () -> kek(unknown, sender.getPrivate(), recipient.getPublic()));

    // The SHA-256 agreement goes through marshal, serialize, parse and unmarshal before its values
    // are checked.
    AgreementMethodImpl read = (AgreementMethodImpl) DOMStructure.getInstance(marshalAndParse(sha256), new DOMCryptoContext());
    assertArrayEquals(nonce, read.getKANonce());
    // The digestMethod_ field is read directly, because the test has no getter for it.
    assertEquals(DigestMethod.SHA256, read.digestMethod_.getAlgorithm());
    KeyValue kv = (KeyValue) ((KeyInfo) read.getOriginatorKeyInfo()).getContent().get(0);
    // The recipient derives the same key from the unmarshalled method as the sender derived from
    // the original.
    assertArrayEquals(k256, kek(read, recipient.getPrivate(), kv.getPublicKey()).getEncoded());
  }

  @Test
  public void dhKeyValueRoundTrip() throws Exception {
    Element kvElem = marshalAndParse(new KeyValueImpl(sender.getPublic()));
    Element dhElem = (Element) kvElem.getElementsByTagNameNS(XENC, "DHKeyValue").item(0);
    // DHKeyValue must be the KeyValue's first child, not just a descendant somewhere below it.
    assertEquals(dhElem, kvElem.getFirstChild());
    assertEquals(1, dhElem.getElementsByTagNameNS(XENC, "pgenCounter").getLength());
    // Rebuilds the public key from the parsed element through the unmarshalling constructor.
    PublicKey read = new KeyValueImpl(new DOMCryptoContext(), kvElem).getPublicKey();
    ESDHPublicKey in = (ESDHPublicKey) sender.getPublic(), out = (ESDHPublicKey) read;
    ESDHParameterSpec pin = in.getParams(), pout = out.getParams();
    assertEquals(in.getY(), out.getY());
    assertEquals(pin.getP(), pout.getP());
    assertEquals(pin.getQ(), pout.getQ());
    assertEquals(pin.getG(), pout.getG());
    assertArrayEquals(pin.getSeed(), pout.getSeed());
    assertEquals(300, pout.getPGenCounter());
    // Equal encodings confirm that no part of the key differs beyond the fields compared above.
    assertTrue(java.util.Arrays.equals(in.getEncoded(), out.getEncoded()));
  }
}
