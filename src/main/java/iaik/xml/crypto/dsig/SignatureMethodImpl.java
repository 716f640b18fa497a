package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.spec.HMACParameterImpl;
import iaik.xml.crypto.dsig.spec.RSASSAPSSParameterImpl;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * Implementation of the {@link SignatureMethod} interface of JSR 105. RSA, DSA and ECDSA sign
 * through the JCA <code>Signature</code> of the matching name (DSA and ECDSA values are converted
 * between the DER form of the JCA and the <code>r || s</code> form of XML Signature); RSASSA-PSS
 * through <code>RSASSA-PSS</code> with the parameters of an {@link RSASSAPSSParameterImpl}; HMAC
 * through the <code>Mac</code> registered under the algorithm URI, with an optional
 * HMACOutputLength ({@link HMACParameterSpec}).
 */
public class SignatureMethodImpl extends AlgorithmMethodImpl implements SignatureMethod {

  /**
   * This is the namespace of the hmac-md5 and hmac-ripemd160 URIs, which have no constants in
   * SignatureMethod.
   */
  private static final String MORE = "http://www.w3.org/2001/04/xmldsig-more#";

  /**
   * The supported algorithms: URI, JCA signature name (<code>null</code> for HMAC), kind.
   */
  private static final String[][] ALGORITHMS = {
    { RSA_SHA1, "SHA1withRSA", "RSA" },
    { RSA_SHA224, "SHA224withRSA", "RSA" },
    { RSA_SHA256, "SHA256withRSA", "RSA" },
    { RSA_SHA384, "SHA384withRSA", "RSA" },
    { RSA_SHA512, "SHA512withRSA", "RSA" },
    { RSA_PSS, "RSASSA-PSS", "PSS" },
    { DSA_SHA1, "SHA1withDSA", "DSA" },
    { DSA_SHA256, "SHA256withDSA", "DSA" },
    { ECDSA_SHA1, "SHA1withECDSA", "EC" },
    { ECDSA_SHA224, "SHA224withECDSA", "EC" },
    { ECDSA_SHA256, "SHA256withECDSA", "EC" },
    { ECDSA_SHA384, "SHA384withECDSA", "EC" },
    { ECDSA_SHA512, "SHA512withECDSA", "EC" },
    { HMAC_SHA1, null, "MAC" },
    { HMAC_SHA224, null, "MAC" },
    { HMAC_SHA256, null, "MAC" },
    { HMAC_SHA384, null, "MAC" },
    { HMAC_SHA512, null, "MAC" },
    { MORE + "hmac-md5", null, "MAC" },
    { MORE + "hmac-ripemd160", null, "MAC" },
  };

  /**
   * The JCA names of the digest URIs, for RSASSA-PSS.
   */
  private static final String[][] DIGESTS = {
    { DigestMethod.SHA1, "SHA-1" }, { DigestMethod.SHA224, "SHA-224" },
    { DigestMethod.SHA256, "SHA-256" }, { DigestMethod.SHA384, "SHA-384" },
    { DigestMethod.SHA512, "SHA-512" }, { DigestMethod.SHA3_224, "SHA3-224" },
    { DigestMethod.SHA3_256, "SHA3-256" }, { DigestMethod.SHA3_384, "SHA3-384" },
    { DigestMethod.SHA3_512, "SHA3-512" },
  };

  /**
   * Creates a signature method.
   *
   * @param algorithm the algorithm URI
   * @param params <code>null</code>, an {@link HMACParameterSpec} for HMAC or an
   *          {@link RSASSAPSSParameterImpl} for RSASSA-PSS
   * @throws NoSuchAlgorithmException if the algorithm is not supported
   * @throws InvalidAlgorithmParameterException if the parameters do not fit the algorithm
   */
  public SignatureMethodImpl(String algorithm, SignatureMethodParameterSpec params)
      throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
    super(algorithm, params);
    // An unknown URI fails with NoSuchAlgorithmException before the parameters are checked. Only
    // an HMACParameterSpec for HMAC or an RSASSAPSSParameterImpl for RSASSA-PSS is accepted.
    String kind = row(algorithm)[2];
    if (params != null && !("MAC".equals(kind) && params instanceof HMACParameterSpec)
        && !("PSS".equals(kind) && params instanceof RSASSAPSSParameterImpl)) {
      throw new InvalidAlgorithmParameterException("Parameters " + params.getClass().getName() + " not supported by " + algorithm + ".");
    }
  }

  /**
   * Unmarshals a SignatureMethod element.
   *
   * @param context the unmarshal context
   * @param node the element
   * @throws MarshalException if the algorithm is missing
   */
  public SignatureMethodImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    unmarshal(context);
    if (algorithm_ == null) {
      throw new MarshalException("The content of element '" + node.getLocalName() + "' is not complete.");
    }
  }

  public String getLocalName() {
    return "SignatureMethod";
  }

  /**
   * Marshals the parameters as HMACOutputLength or RSAPSSParams child element.
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    // The parameter element is built only once, so repeated marshalling adds no duplicates and
    // unmarshalled parameters are kept. An HMACParameterSpec becomes an HMACParameterImpl; an
    // RSASSAPSSParameterImpl is marshalled as it is.
    if (paramStructures_.isEmpty() && spec_ instanceof HMACParameterSpec) {
      paramStructures_.add(new HMACParameterImpl(((HMACParameterSpec) spec_).getOutputLength()));
    } else if (paramStructures_.isEmpty() && spec_ instanceof DOMStructure) {
      paramStructures_.add(spec_);
    }
    return super.marshal(context, parent, nextSibling);
  }

  /**
   * Takes an unmarshalled parameter element as the parameter spec.
   */
  protected void putChildStructure(DOMStructure child) throws MarshalException {
    super.putChildStructure(child);
    if (child instanceof HMACParameterImpl) {
      // An unmarshalled HMACOutputLength is turned back into an HMACParameterSpec so that mac()
      // can pass it to Mac.init.
      spec_ = new HMACParameterSpec(((HMACParameterImpl) child).getOutputLength());
    } else if (child instanceof RSASSAPSSParameterImpl) {
      spec_ = (RSASSAPSSParameterImpl) child;
    }
  }

  /**
   * Signs (or MACs) data.
   *
   * @param key the signing key
   * @param data the data, the canonical SignedInfo
   * @return the signature value in its XML Signature form
   * @throws XMLSignatureException if the key or algorithm does not fit or signing fails
   */
  public byte[] sign(Key key, byte[] data) throws XMLSignatureException {
    try {
      String[] row = row(algorithm_);
      // MAC keys take this path before the private-key check, since they are secret keys.
      if ("MAC".equals(row[2])) {
        return mac(key, data);
      }
      if (!(key instanceof PrivateKey)) {
        throw new XMLSignatureException("A private key is required for " + algorithm_ + ".");
      }
      Signature signature = signature(row);
      signature.initSign((PrivateKey) key);
      signature.update(data);
      byte[] value = signature.sign();
      // The JCA returns DSA and ECDSA values as DER, but XML Signature wants r and s each padded
      // to the byte length of the group order. For example, a 256-bit EC order gives 32 + 32 = 64
      // bytes, and a 160-bit DSA q gives 40. For a key that is neither a DSAKey nor an ECKey, size
      // 0 lets derToPlain use the longer integer.
      if ("DSA".equals(row[2]) || "EC".equals(row[2])) {
        BigInteger order = (key instanceof DSAKey) ? ((DSAKey) key).getParams().getQ()
            : (key instanceof ECKey) ? ((ECKey) key).getParams().getOrder() : null;
        value = derToPlain(value, (order == null) ? 0 : (order.bitLength() + 7) / 8);
      }
      return value;
    } catch (GeneralSecurityException e) {
      throw new XMLSignatureException("Failed to sign with " + algorithm_ + ". " + e.getMessage(), e);
    }
  }

  /**
   * Verifies a signature (or MAC) value.
   *
   * @param key the verification key
   * @param data the data, the canonical SignedInfo
   * @param value the signature value in its XML Signature form
   * @return whether the value is valid
   * @throws XMLSignatureException if the key or algorithm does not fit or verification fails
   */
  public boolean verify(Key key, byte[] data, byte[] value) throws XMLSignatureException {
    try {
      String[] row = row(algorithm_);
      if ("MAC".equals(row[2])) {
        // The MAC is compared with MessageDigest.isEqual against the supplied value.
        return MessageDigest.isEqual(mac(key, data), value);
      }
      if (!(key instanceof PublicKey)) {
        throw new XMLSignatureException("A public key is required for " + algorithm_ + ".");
      }
      if ("DSA".equals(row[2]) || "EC".equals(row[2])) {
        // An r || s value needs two equal halves. An empty or odd-length value is reported as
        // invalid rather than raising an exception.
        if (value.length == 0 || value.length % 2 != 0) {
          return false;
        }
        value = plainToDer(value);
      }
      Signature signature = signature(row);
      signature.initVerify((PublicKey) key);
      signature.update(data);
      return signature.verify(value);
    } catch (GeneralSecurityException e) {
      throw new XMLSignatureException("Failed to verify with " + algorithm_ + ". " + e.getMessage(), e);
    }
  }

  /**
   * Returns the MAC, truncated to the HMACOutputLength if there is one.
   */
  private byte[] mac(Key key, byte[] data) throws GeneralSecurityException {
    Mac mac = Mac.getInstance(algorithm_);
    if (spec_ != null) {
      // spec_ is passed to the Mac as its init parameters; this method returns doFinal unchanged.
      mac.init(key, spec_);
    } else {
      mac.init(key);
    }
    mac.update(data);
    return mac.doFinal();
  }

  /**
   * Returns the JCA signature, with its PSS parameters for RSASSA-PSS.
   */
  private Signature signature(String[] row) throws GeneralSecurityException {
    Signature signature = Signature.getInstance(row[1]);
    if ("PSS".equals(row[2])) {
      RSASSAPSSParameterImpl p = (RSASSAPSSParameterImpl) spec_;
      // The defaults are: digest SHA-256, MGF digest the same as the main digest, salt the digest
      // length and trailer field 1. For example, SHA-384 without a SaltLength gives a salt of 48.
      // Only MGF1 is accepted.
      String md = digestName((p == null || p.getDigestMethod() == null) ? DigestMethod.SHA256 : p.getDigestMethod().getAlgorithm());
      String mgfMd = (p == null || p.getMGFDigestMethod() == null) ? md : digestName(p.getMGFDigestMethod().getAlgorithm());
      if (p != null && p.getMGF() != null && !p.getMGF().equals("http://www.w3.org/2007/05/xmldsig-more#MGF1")) {
        throw new InvalidAlgorithmParameterException("Unsupported mask generation function " + p.getMGF() + ".");
      }
      int salt = (p == null || p.getSaltLength() == null) ? MessageDigest.getInstance(md).getDigestLength() : p.getSaltLength().intValue();
      int trailer = (p == null || p.getTrailerField() == null) ? 1 : p.getTrailerField().intValue();
      signature.setParameter(new PSSParameterSpec(md, "MGF1", new MGF1ParameterSpec(mgfMd), salt, trailer));
    }
    return signature;
  }

  private static String digestName(String uri) throws NoSuchAlgorithmException {
    for (int i = 0; i < DIGESTS.length; i++) {
      if (DIGESTS[i][0].equals(uri)) {
        return DIGESTS[i][1];
      }
    }
    throw new NoSuchAlgorithmException("Unsupported digest method " + uri + ".");
  }

  /**
   * The table is searched linearly, and a URI not in it raises NoSuchAlgorithmException.
   */
  private static String[] row(String algorithm) throws NoSuchAlgorithmException {
    for (int i = 0; i < ALGORITHMS.length; i++) {
      if (ALGORITHMS[i][0].equals(algorithm)) {
        return ALGORITHMS[i];
      }
    }
    throw new NoSuchAlgorithmException("Unsupported signature method " + algorithm + ".");
  }

  /**
   * Converts a DER SEQUENCE of two INTEGERs to <code>r || s</code>, each <code>size</code> bytes
   * (at least the length of the longer one).
   */
  static byte[] derToPlain(byte[] der, int size) throws XMLSignatureException {
    try {
      BigInteger[] rs = new BigInteger[2];
      int i = 1;
      // This skips the SEQUENCE tag and length. A short form takes one byte (30 44 gives i = 2),
      // while 0x81 or 0x82 takes 1 + n bytes (30 81 88 gives i = 3).
      i += ((der[i] & 0xFF) > 0x80) ? (der[i] & 0x7F) + 1 : 1;
      for (int k = 0; k < 2; k++) {
        // Each of r and s must be an INTEGER, tag 0x02.
        if (der[i++] != 0x02) {
          throw new XMLSignatureException("Invalid DER signature value.");
        }
        int len = der[i++] & 0xFF;
        // In long form, the low seven bits give how many length bytes follow, read big-endian.
        if (len > 0x80) {
          int n = len & 0x7F;
          for (len = 0; n > 0; n--) {
            len = (len << 8) | (der[i++] & 0xFF);
          }
        }
        // The integer is read as unsigned, so a leading 0x00 sign byte does not change the value.
        rs[k] = new BigInteger(1, Arrays.copyOfRange(der, i, i + len));
        i += len;
      }
      // size grows to fit the longer integer, so a size of 0 still gives equal halves. For
      // example, r of 33 bytes with size 32 gives 66 bytes.
      size = Math.max(size, Math.max((rs[0].bitLength() + 7) / 8, (rs[1].bitLength() + 7) / 8));
      byte[] plain = new byte[2 * size];
      for (int k = 0; k < 2; k++) {
        // toByteArray may add a 0x00 sign byte (33 bytes for a 256-bit value with the top bit
        // set). Taking the last n bytes drops it, and right-aligning in the half left-pads shorter
        // values with zeros.
        byte[] b = rs[k].toByteArray();
        int n = Math.min(b.length, size);
        System.arraycopy(b, b.length - n, plain, (k + 1) * size - n, n);
      }
      return plain;
    } catch (ArrayIndexOutOfBoundsException e) {
      throw new XMLSignatureException("Invalid DER signature value.", e);
    }
  }

  /**
   * Converts <code>r || s</code> to a DER SEQUENCE of two INTEGERs.
   */
  static byte[] plainToDer(byte[] plain) {
    // The caller guarantees an even length, so both halves are equal.
    int half = plain.length / 2;
    ByteArrayOutputStream content = new ByteArrayOutputStream();
    for (int k = 0; k < 2; k++) {
      // Each half is read as unsigned. toByteArray adds 0x00 when the top bit is set, keeping the
      // INTEGER positive, and drops leading zero bytes.
      byte[] b = new BigInteger(1, Arrays.copyOfRange(plain, k * half, (k + 1) * half)).toByteArray();
      content.write(0x02);
      writeLength(content, b.length);
      content.write(b, 0, b.length);
    }
    ByteArrayOutputStream der = new ByteArrayOutputStream();
    der.write(0x30);
    writeLength(der, content.size());
    der.write(content.toByteArray(), 0, content.size());
    return der.toByteArray();
  }

  private static void writeLength(ByteArrayOutputStream out, int len) {
    // Lengths up to 127 use one byte, 128 to 255 use 81 xx, and larger ones use 82 xx xx. For
    // example, 300 is written as 82 01 2C.
    if (len > 0xFF) {
      out.write(0x82);
      out.write(len >> 8);
    } else if (len > 0x7F) {
      out.write(0x81);
    }
    out.write(len & 0xFF);
  }
}
