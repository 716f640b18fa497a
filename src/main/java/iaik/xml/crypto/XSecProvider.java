package iaik.xml.crypto;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.transform.TransformerFactory;

/**
 * JCA provider serving the XML Signature and XML Encryption algorithms under their XML algorithm
 * URIs. Its services hand on to the implementations of other installed providers.
 * <p>
 * Settings are system properties under the prefix {@value #PREFIX}:
 * <code>lateAlgorithmProxyInstantiation</code> and <code>lateAlgorithmInstantiation</code>
 * (<code>"true"</code> or <code>"false"</code>, default false), and
 * <code>delegate.&lt;serviceKey&gt;[.&lt;purpose&gt;]</code>, the name of the installed provider
 * a service (e.g. <code>MessageDigest.SHA256</code>) is handed on to.</p>
 */
public final class XSecProvider extends Provider {

  /** Prefix of the system properties read by this provider. */
  public static final String PREFIX = "iaik.xml.crypto.XSecProvider.";

  /**
   * Package prefix for the class names in SERVICES and CIPHERS that do not start with "iaik.".
   */
  private static final String ALG = "iaik.xml.crypto.alg.";
  private static final String MORE = "http://www.w3.org/2001/04/xmldsig-more#";
  private static final String ENC = "http://www.w3.org/2001/04/xmlenc#";

  /** Purpose a delegation provider is chosen for; <code>null</code> stands for any purpose. */
  public interface Purpose {
    /** The purposes of a cipher. */
    enum CipherPurpose implements Purpose { ENCRYPT, DECRYPT }
  }

  /**
   * Rows of the services: type, class name (relative to <code>iaik.xml.crypto.alg.</code> when it
   * does not start with <code>iaik.</code>) and the algorithm names it is registered under.
   */
  private static final String[][] SERVICES = {
    { "MessageDigest", "digest.SHA1ProxyMessageDigest", DigestMethod.SHA1 },
    { "MessageDigest", "digest.SHA224ProxyMessageDigest", DigestMethod.SHA224 },
    { "MessageDigest", "digest.SHA256ProxyMessageDigest", DigestMethod.SHA256 },
    { "MessageDigest", "digest.SHA384ProxyMessageDigest", DigestMethod.SHA384 },
    { "MessageDigest", "digest.SHA512ProxyMessageDigest", DigestMethod.SHA512 },
    { "MessageDigest", "digest.RipeMD160ProxyMessageDigest", DigestMethod.RIPEMD160 },
    { "MessageDigest", "digest.MD5ProxyMessageDigest", MORE + "md5" },
    { "MessageDigest", "digest.SHA3_224ProxyMessageDigest", DigestMethod.SHA3_224 },
    { "MessageDigest", "digest.SHA3_256ProxyMessageDigest", DigestMethod.SHA3_256 },
    { "MessageDigest", "digest.SHA3_384ProxyMessageDigest", DigestMethod.SHA3_384 },
    { "MessageDigest", "digest.SHA3_512ProxyMessageDigest", DigestMethod.SHA3_512 },
    { "Mac", "mac.HMACSHA1ProxyMac", SignatureMethod.HMAC_SHA1 },
    { "Mac", "mac.HMACSHA224ProxyMac", SignatureMethod.HMAC_SHA224 },
    { "Mac", "mac.HMACSHA256ProxyMac", SignatureMethod.HMAC_SHA256 },
    { "Mac", "mac.HMACSHA384ProxyMac", SignatureMethod.HMAC_SHA384 },
    { "Mac", "mac.HMACSHA512ProxyMac", SignatureMethod.HMAC_SHA512 },
    { "Mac", "mac.HMACMD5ProxyMac", MORE + "hmac-md5" },
    { "Mac", "mac.HMACRipeMD160ProxyMac", MORE + "hmac-ripemd160" },
    { "AlgorithmParameters", "mac.HMACAlgorithmParameter", SignatureMethod.HMAC_SHA1,
      SignatureMethod.HMAC_SHA224, SignatureMethod.HMAC_SHA256, SignatureMethod.HMAC_SHA384,
      SignatureMethod.HMAC_SHA512, MORE + "hmac-md5", MORE + "hmac-ripemd160" },
    { "AlgorithmParameters", "cipher.RSAOAEPAlgorithmParameter", ENC + "rsa-oaep-mgf1p" },
    { "KeyFactory", "keyfactory.RSAProxyKeyFactory", SignatureMethod.RSA_SHA1,
      SignatureMethod.RSA_SHA224, SignatureMethod.RSA_SHA256, SignatureMethod.RSA_SHA384,
      SignatureMethod.RSA_SHA512, SignatureMethod.RSA_PSS, SignatureMethod.SHA1_RSA_MGF1,
      SignatureMethod.SHA224_RSA_MGF1, SignatureMethod.SHA256_RSA_MGF1,
      SignatureMethod.SHA384_RSA_MGF1, SignatureMethod.SHA512_RSA_MGF1, ENC + "rsa-1_5",
      ENC + "rsa-oaep-mgf1p" },
    { "KeyFactory", "keyfactory.DSAProxyKeyFactory", SignatureMethod.DSA_SHA1,
      SignatureMethod.DSA_SHA256 },
    { "KeyFactory", "keyfactory.ECDSAProxyKeyFactory", SignatureMethod.ECDSA_SHA1,
      SignatureMethod.ECDSA_SHA224, SignatureMethod.ECDSA_SHA256, SignatureMethod.ECDSA_SHA384,
      SignatureMethod.ECDSA_SHA512 },
    { "TransformService", "transform.XPathTransformService", Transform.XPATH },
    { "TransformService", "transform.XPath2FilterTransformService", Transform.XPATH2 },
    { "TransformService", "transform.XSLTTransformService", Transform.XSLT },
    { "XMLEncryptionFactory", "iaik.xml.crypto.enc.XMLEncryptionFactory", "DOM" },
  };

  /** Ciphers, registered under the URL-encoded URI (a raw URI would read as alg/mode/padding). */
  private static final String[][] CIPHERS = {
    { "cipher.DESedeProxyCipher", ENC + "tripledes-cbc" },
    { "cipher.DESedeKWProxyCipher", ENC + "kw-tripledes" },
    { "cipher.RSAv15ProxyCipher", ENC + "rsa-1_5" },
    { "cipher.RSAOAEPProxyCipher", ENC + "rsa-oaep-mgf1p" },
  };

  /**
   * Creates the provider "XSec" with all its services.
   */
  public XSecProvider() {
    super("XSec", "1.0", "XML Signature and XML Encryption algorithms under their XML URIs");
    for (String[] row : SERVICES) {
      // Example: "digest.SHA1ProxyMessageDigest" becomes
      // "iaik.xml.crypto.alg.digest.SHA1ProxyMessageDigest"; a name starting with "iaik." is taken
      // as is.
      String cls = row[1].startsWith("iaik.") ? row[1] : ALG + row[1];
      // Entries from index 2 on are algorithm names, so one class can be registered under several
      // URIs, as the HMAC parameters are.
      for (int i = 2; i < row.length; i++) {
        put(row[0] + "." + row[i], cls);
        if ("TransformService".equals(row[0])) {
          // TransformService lookups match on the MechanismType attribute, so each transform is
          // marked as working on DOM.
          put(row[0] + "." + row[i] + " MechanismType", "DOM");
        }
      }
    }
    for (String[] row : CIPHERS) {
      // Example: tripledes-cbc is registered as
      // "Cipher.http%3A%2F%2Fwww.w3.org%2F2001%2F04%2Fxmlenc%23tripledes-cbc", which has no slash
      // left to split into mode and padding; lookups must encode the URI the same way.
      put("Cipher." + URLEncoder.encode(row[1], StandardCharsets.UTF_8), ALG + row[0]);
    }
  }

  /**
   * Returns the installed provider configured (system property
   * <code>PREFIX + "delegate." + serviceKey [+ "." + purpose]</code>) to serve
   * <code>serviceKey</code>, or <code>null</code> if none is configured. A setting for the given
   * purpose takes precedence over the one for any purpose.
   *
   * @param serviceKey the JCA service key, e.g. <code>"Cipher.RSA"</code>
   * @param purpose the purpose, may be <code>null</code>
   * @return the provider, or <code>null</code>
   * @throws NoSuchAlgorithmException if the configured provider is not installed, or is this one
   */
  public static Provider getDelegationProvider(String serviceKey, Purpose purpose)
      throws NoSuchAlgorithmException {
    // Example: for "Cipher.RSA" and CipherPurpose DECRYPT, PREFIX + "delegate.Cipher.RSA.DECRYPT"
    // is read first, then PREFIX + "delegate.Cipher.RSA"; the purpose enters the key through its
    // toString.
    String key = PREFIX + "delegate." + serviceKey;
    String name = purpose != null ? getSysProperty(key + "." + purpose) : null;
    // The setting for any purpose is read only when no purpose-specific one exists; with neither
    // set, null means nothing is configured.
    if (name == null && (name = getSysProperty(key)) == null) {
      return null;
    }
    Provider provider = Security.getProvider(name);
    // This provider is refused as its own delegate just like a provider that is not installed; the
    // message tells which case applies.
    if (provider == null || provider instanceof XSecProvider) {
      throw new NoSuchAlgorithmException("Delegation provider '" + name + "' for " + serviceKey
          + (provider == null ? " not installed." : " must not be this provider."));
    }
    return provider;
  }

  /**
   * @return true if proxies look up their delegate on first use instead of on creation
   */
  public static boolean lateAlgorithmProxyInstantiation() {
    // parseBoolean is true only for "true" in any letter case; unset or any other value means
    // false.
    return Boolean.parseBoolean(getSysProperty(PREFIX + "lateAlgorithmProxyInstantiation"));
  }

  /**
   * @return true if XML algorithm structures look up their algorithm on first use instead of on
   *         creation
   */
  public static boolean lateAlgorithmInstantiation() {
    return Boolean.parseBoolean(getSysProperty(PREFIX + "lateAlgorithmInstantiation"));
  }

  /**
   * Loads a class with the loader of this provider.
   *
   * @param name the class name
   * @return the class
   * @throws ClassNotFoundException if it cannot be found
   */
  public static Class classForName(String name) throws ClassNotFoundException {
    return Class.forName(name);
  }

  /**
   * @param key the system property name
   * @return the system property value, or <code>null</code>
   */
  public static String getSysProperty(String key) {
    // Read on every call, so a property changed at run time applies to the next lookup.
    return System.getProperty(key);
  }

  /**
   * @param key the system property name
   * @param def the default value
   * @return the system property value, or <code>def</code> if it is not set
   */
  public static String getSysProperty(String key, String def) {
    return System.getProperty(key, def);
  }

  /**
   * @return true if <code>javax.xml.transform</code> gives the JDK's internal XSLT processor
   */
  public static boolean useJDKsXercesXalan() {
    // The factory depends on the system properties and class path at call time;
    // "com.sun.org.apache" is the package prefix of the JDK's internal XSLT processor.
    return TransformerFactory.newInstance().getClass().getName().startsWith("com.sun.org.apache");
  }
}
