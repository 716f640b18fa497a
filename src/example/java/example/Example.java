/*
 * Builds a small order document, signs it with an RSA key pair and checks the signature on the
 * serialized text, both unchanged and with its item altered. It then reparses the signed text and
 * encrypts its card element with a fresh DESede key, which is itself RSA-OAEP-encrypted and
 * carried in the EncryptedData's KeyInfo. A third parse then decrypts and restores the element,
 * and compares the result with the card serialized before encryption. Every stage parses the
 * previous stage's string afresh, so each step works only on serialized output.
 */
package example;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.SignatureMethodImpl;
import iaik.xml.crypto.dsig.SignedInfoImpl;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyValueImpl;
import iaik.xml.crypto.utils.IndependentKeySelectorImpl;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.enc.EncryptedData;
import javax.xml.crypto.enc.ToBeEncryptedKey;
import javax.xml.crypto.enc.XMLEncryptionFactory;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.dom.DOMEncryptContext;
import javax.xml.crypto.enc.dom.DOMToBeEncryptedXML;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Signs a small document (enveloped, RSA-SHA256, KeyValue) and validates it, then encrypts one of
 * its elements (tripledes-cbc, the key wrapped with rsa-oaep-mgf1p) and decrypts it again.
 */
public class Example {

  /**
   * Namespace URI to which algorithm and type names are appended, e.g. ENC + "tripledes-cbc".
   */
  static final String ENC = "http://www.w3.org/2001/04/xmlenc#";

  public static void main(String[] args) throws Exception {
    XSecProvider xsec = new XSecProvider();
    Security.addProvider(xsec);
    Security.addProvider(new IAIK());
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    // One 2048-bit pair serves both stages: the private key signs and decrypts, and the public key
    // validates (through KeyValue) and wraps the data key.
    kpg.initialize(2048);
    KeyPair rsa = kpg.generateKeyPair();

    // sign
    Document doc = parse("<order><item>book</item><card>1234 5678</card></order>");
    // URI "" references the whole document, and the enveloped transform removes the Signature
    // element before digesting, so the digest stays stable once the signature is inserted.
    ReferenceImpl reference = new ReferenceImpl("", new DigestMethodImpl(DigestMethod.SHA256, null),
        List.of(new TransformImpl(Transform.ENVELOPED, null)), null, null);
    SignedInfoImpl signedInfo = new SignedInfoImpl(
        new CanonicalizationMethodImpl(CanonicalizationMethod.EXCLUSIVE, null),
        new SignatureMethodImpl(SignatureMethod.RSA_SHA256, null), List.of(reference));
    KeyInfoImpl keyInfo = new KeyInfoImpl(List.of(new KeyValueImpl(rsa.getPublic())));
    // The sign context's parent is the root element, so the Signature is inserted inside <order>,
    // which makes it enveloped.
    new XMLSignatureImpl(signedInfo, keyInfo, null, null, null)
        .sign(new DOMSignContext(rsa.getPrivate(), doc.getDocumentElement()));
    String signed = serialize(doc);
    System.out.println("Signed document:\n" + signed);
    System.out.println("Signature valid: " + validate(signed));
    // The altered item text no longer matches the reference digest, so this line is expected to
    // print false.
    System.out.println("Signature valid after a change: " + validate(signed.replace("book", "bike")));

    // encrypt the card element
    doc = parse(signed);
    Element card = (Element) doc.getElementsByTagName("card").item(0);
    String original = serialize(card);
    XMLEncryptionFactory factory = XMLEncryptionFactory.getInstance("DOM", xsec);
    SecretKey dataKey = KeyGenerator.getInstance("DESede").generateKey();
    EncryptedKey encryptedKey = factory.newEncryptedKey(new ToBeEncryptedKey(dataKey),
        factory.newEncryptionMethod(ENC + "rsa-oaep-mgf1p", null,
            new RSAOAEPParameterSpec(new DigestMethodImpl(DigestMethod.SHA1, null))),
        null, null, null, null, null, null);
    // The key is encrypted with the RSA public key before the EncryptedKey is placed into the
    // EncryptedData's KeyInfo.
    encryptedKey.encrypt(new DOMEncryptContext(rsa.getPublic(), null));
    EncryptedData encryptedData = factory.newEncryptedData(
        new DOMToBeEncryptedXML(single(card), null, ENC + "Element", null, null),
        factory.newEncryptionMethod(ENC + "tripledes-cbc", null, null),
        new KeyInfoImpl(List.of(encryptedKey)), null, null);
    encryptedData.encrypt(new DOMEncryptContext(dataKey, null));
    String encrypted = serialize(doc);
    System.out.println("Encrypted document:\n" + encrypted);

    // decrypt with a key selector that holds only the RSA private key
    doc = parse(encrypted);
    final Key privateKey = rsa.getPrivate();
    DOMDecryptContext context = new DOMDecryptContext(new IndependentKeySelectorImpl() {
      protected KeySelectorResult select(Purpose purpose, AlgorithmMethod method, XMLCryptoContext ctx) {
        // Returns the private key only for the DECRYPT purpose and null for any other purpose.
        return purpose == Purpose.DECRYPT ? new KeySelectorResultImpl(privateKey) : null;
      }
    }, doc.getElementsByTagNameNS(ENC, "EncryptedData").item(0));
    ((EncryptedData) factory.unmarshalEncryptedType(context)).decryptAndReplace(context);
    // Looks the card up again, because decryptAndReplace has put a new element in the place of the
    // EncryptedData.
    String decrypted = serialize(doc.getElementsByTagName("card").item(0));
    System.out.println("Decrypted element: " + decrypted);
    System.out.println("Decrypted element equals the original: " + decrypted.equals(original));
  }

  /** Parses the signed text, unmarshals its signature and validates it with the key of its KeyValue. */
  static boolean validate(String xml) throws Exception {
    Document doc = parse(xml);
    // Takes the first Signature in the dsig namespace; this lookup works only because parse is
    // namespace-aware.
    Node signature = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
    DOMValidateContext context = new DOMValidateContext(new IndependentKeySelectorImpl(), signature);
    return new XMLSignatureImpl(context, signature).validate(context);
  }

  /**
   * Adapts one node to the NodeList that DOMToBeEncryptedXML takes: the length is always 1, and
   * any index other than 0 yields null.
   */
  static NodeList single(final Node node) {
    return new NodeList() {
      public Node item(int index) { return index == 0 ? node : null; }
      public int getLength() { return 1; }
    };
  }

  static Document parse(String xml) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
  }

  static String serialize(Node node) throws Exception {
    StringWriter out = new StringWriter();
    javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty("omit-xml-declaration", "yes");
    transformer.transform(new DOMSource(node), new StreamResult(out));
    return out.toString();
  }
}
