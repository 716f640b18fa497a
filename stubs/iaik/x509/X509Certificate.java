// Stand-in for the vendor's iaik.x509.X509Certificate, written from this project's callers; hands on to the JDK.
package iaik.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.util.Date;
import java.util.Set;

/**
 * An X.509 certificate parsed from its DER encoding by the JDK's "X.509" CertificateFactory; every
 * method hands on to the parsed certificate.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

    private static final long serialVersionUID = 1L;

    private final java.security.cert.X509Certificate cert_;

    /**
     * @param encoded the DER (or PEM) encoding
     * @throws CertificateException if it cannot be parsed
     */
    public X509Certificate(byte[] encoded) throws CertificateException {
        // Parsing is left to whichever provider serves the JDK's "X.509" CertificateFactory, and
        // every getter below reads from that parsed object, whereas the vendor class parses the
        // encoding with its own ASN.1 code.
        cert_ = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoded));
    }

    public byte[] getEncoded() throws CertificateEncodingException { return cert_.getEncoded(); }
    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException { cert_.verify(key); }
    public void verify(PublicKey key, String sigProvider) throws CertificateException,
        NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException {
        cert_.verify(key, sigProvider);
    }
    public String toString() { return cert_.toString(); }
    public PublicKey getPublicKey() { return cert_.getPublicKey(); }
    public boolean hasUnsupportedCriticalExtension() { return cert_.hasUnsupportedCriticalExtension(); }
    public Set<String> getCriticalExtensionOIDs() { return cert_.getCriticalExtensionOIDs(); }
    public Set<String> getNonCriticalExtensionOIDs() { return cert_.getNonCriticalExtensionOIDs(); }
    public byte[] getExtensionValue(String oid) { return cert_.getExtensionValue(oid); }
    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        cert_.checkValidity();
    }
    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        cert_.checkValidity(date);
    }
    public int getVersion() { return cert_.getVersion(); }
    public BigInteger getSerialNumber() { return cert_.getSerialNumber(); }
    public Principal getIssuerDN() { return cert_.getIssuerDN(); }
    public Principal getSubjectDN() { return cert_.getSubjectDN(); }
    public Date getNotBefore() { return cert_.getNotBefore(); }
    public Date getNotAfter() { return cert_.getNotAfter(); }
    public byte[] getTBSCertificate() throws CertificateEncodingException { return cert_.getTBSCertificate(); }
    public byte[] getSignature() { return cert_.getSignature(); }
    public String getSigAlgName() { return cert_.getSigAlgName(); }
    public String getSigAlgOID() { return cert_.getSigAlgOID(); }
    public byte[] getSigAlgParams() { return cert_.getSigAlgParams(); }
    public boolean[] getIssuerUniqueID() { return cert_.getIssuerUniqueID(); }
    public boolean[] getSubjectUniqueID() { return cert_.getSubjectUniqueID(); }
    public boolean[] getKeyUsage() { return cert_.getKeyUsage(); }
    public int getBasicConstraints() { return cert_.getBasicConstraints(); }
}
