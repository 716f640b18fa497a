package iaik.xml.crypto.utils;

import iaik.xml.crypto.XSecProvider;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;
import javax.xml.crypto.enc.XMLEncryptionException;
import javax.xml.crypto.enc.dom.DOMDecryptContext;
import javax.xml.crypto.enc.keyinfo.AgreementMethod;
import javax.xml.crypto.enc.keyinfo.EncryptedKey;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Base implementation of KeySelector.
 *
 */
public class IndependentKeySelectorImpl extends KeySelector {

    /**
     * Holds why the last resolution failed; null after an X509Data match, and it is shared state,
     * so concurrent select calls on one instance overwrite each other's reason.
     */
    protected String failReason_;

    /**
     * Intended to hold {@literal iaik.x509.X509Certificate}, if it is on the classpath.
     */
    private static Class certificateClass;
    /**
     * Constructor of {@literal iaik.x509.X509Certificate} taking the encoded certificate, if available.
     */
    private static Constructor certificateConstructor;

    static Class byteArrayClass;

    static {
        // Both lookups sit in one try so that if the class is absent or lacks a byte[]
        // constructor, both fields end up null together and certificates are passed through
        // unconverted.
        try {
            certificateClass = XSecProvider.classForName("iaik.x509.X509Certificate");
            // "[B" is the JVM name of byte[]; the class is cached in byteArrayClass after the
            // first load.
            Class[] certConstrParams = new Class[] { byteArrayClass == null ? ( byteArrayClass = loadClass("[B") ) : byteArrayClass };
            certificateConstructor = certificateClass.getConstructor(
                    certConstrParams);
        } catch (Throwable t) {
            certificateClass = null;
            certificateConstructor = null;
        }
    }

    /**
     * Select an appropriate key.
     *
     * <code>KeyInfo</code> gets split in utility classes to have easy access to various elements, which are then
     * processed in a fixed order.
     *
     * @param keyInfo
     *            the KeyInfo passed to the <code>KeySelector</code> from <code>XMLSignature</code> /
     *            <code>XMLEncryption</code>
     * @param purpose
     *            keySelector purpose passed from from <code>XMLSignature</code> / <code>XMLEncryption</code>
     * @param method
     *            AlgorithmMethod passed from from <code>XMLSignature</code> / <code>XMLEncryption</code>
     * @param context
     *            XMLCryptoContext passed from from <code>XMLSignature</code> / <code>XMLEncryption</code>
     * @return KeySelectorResult on success, <code>null</code> on failure.
     * @throws KeySelectorException
     *             if an error occurs accessing the KeyInfo
     */
    public final KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {
        // Candidates are collected in a fixed order: user hook, EncryptedKey, AgreementMethod,
        // KeyValue, X509Data, raw certificate, then fallback; the final chooser by default takes
        // the first, so this order is the priority.
        List selectableKeys = new ArrayList();
        KeyInfoHints hints = newKeyInfoHints(keyInfo, context);
        KeySelectorResult result;

        // first we go to the user-defined select method
        result = select(hints, purpose, method, context);
        if (result != null) {
            selectableKeys.add(result);
        }

        // keys from EncryptedKey and AgreementMethod are only
        // attempted if no KeyFactory is available for the
        // algorithm of the method

        KeyFactory kf = null;
        // A KeyFactory for the method's algorithm means the method takes an asymmetric key, so
        // decrypting an EncryptedKey or running an AgreementMethod is skipped; a null method also
        // counts as having no factory.
        if (method != null && method.getAlgorithm() != null) {
            try {
                kf = KeyFactory.getInstance(method.getAlgorithm());
            } catch (NoSuchAlgorithmException e) {
                //ignore
            }
        }
        if (kf == null) {
            // attempt the keys we learn from encryptedKey
            if (hints.encryptedKey_ != null) {
                result = select(hints.encryptedKey_, purpose, method, context);
                if (result != null) {
                    selectableKeys.add(result);
                }
            }
            // attempt the keys we learn from
            // agreement methods
            if (hints.agreementMethod_ != null) {
                result = select(hints.agreementMethod_, purpose, method, context);
                if (result != null) {
                    selectableKeys.add(result);
                }
            }
        }
        // attempt the key we may get from
        // KeyValue
        if (hints.keyValue_!=null){
            result = select(hints.keyValue_, purpose, method, context);
            if (result != null) {
                selectableKeys.add(result);
            }
        }

        // there may be multiple X509Data elements;
        // we should give the user the opportunity
        // to process all of them
        if (!hints.x509Data_.isEmpty()) {
            result = null;

            Iterator iter = hints.x509Data_.iterator();
            // Stops at the first X509Data that yields a result, so at most one X509Data candidate
            // is added even when several are present.
            while (iter.hasNext() && (result == null)) {
                result = select((X509Data) iter.next(), purpose, method, context);

                if (result != null) {
                    selectableKeys.add(result);
                }
            }
        }

        if (hints.rawCert_ != null) {
            result = select(hints.rawCert_, purpose, method, context);
            if (result != null) {
                selectableKeys.add(result);
            }
        }

        // if we have an empty List, we give the user a chance to define some other mechanism to obtain keys
        if (selectableKeys.isEmpty()) {
            // The fallback result is added even if null; the chooser then returns that null, since
            // the array has length one.
            selectableKeys.add(select(purpose, method, context));
        }

        // The array is never empty here because the fallback step above always adds an element.
        result = select(hints, (KeySelectorResult[]) selectableKeys
                .toArray(new KeySelectorResult[selectableKeys.size()]));

        return result;

    }

    /**
     * Gives the opportunity to intervene the parsing of <code>KeyInfo</code>. Useful if a non-standard KeyInfo type is expected.
     * <p>
     * This implementation just returns the usual IndependentKeySelectorImpl.KeyInfoHints implementation.
     * @param keyInfo
     * @param context
     * @return KeySelector.KeyInfoHints
     * @throws KeySelectorException
     */
    protected KeyInfoHints newKeyInfoHints(KeyInfo keyInfo, XMLCryptoContext context)
            throws KeySelectorException {
        return new KeyInfoHints(keyInfo, context);
    }

    /**
     * This is the main select method, meaning that this method is called at the beginning of a <code>select</code> process,
     * allowing the implementation to override the <code>select</code> method in order to add external lookups.
     * <p>
     * This implementation returns <code>null</code>.
     *
     * @param keyInfo
     * @param purpose
     * @param method
     * @param context
     * @return IndependentKeySelectorImpl.KeySelectorResultImpl
     * @throws KeySelectorException
     */
    protected KeySelectorResult select(KeyInfoHints keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {
        return null;
    }

    /**
     * Override to access first encrypted key.
     * <p>
     * This implementation just decrypts it.
     *
     * @param encryptedKey
     * @return IndependentKeySelectorImpl.KeySelectorResultImpl
     * @throws KeySelectorException
     */
    protected KeySelectorResult select(EncryptedKey encryptedKey, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {
        KeySelector keySelector = context.getKeySelector();
        // Assumes the EncryptedKey is a DOM-backed structure; any other implementation fails the
        // cast with ClassCastException.
        Element encryptionKeyInfoNode = (Element) ((iaik.xml.crypto.dom.DOMStructure) encryptedKey).getNode();
        // The context's own key selector is reused so the EncryptedKey's own KeyInfo is resolved
        // by the same rules, which makes resolution recursive.
        DOMDecryptContext decContext = new DOMDecryptContext(keySelector, encryptionKeyInfoNode);

        Key key;
        try {
            key = encryptedKey.decryptKey(decContext, method);
        } catch (XMLEncryptionException e) {
            throw new KeySelectorException("Failed to decrypt EncryptedKey. " + e.getMessage(), e);
        }

        return new KeySelectorResultImpl(key);
    }

    /**
     * Override to access <code>AgreementMethod</code> of the <code>KeyInfo</code> .
     * <p>
     * This implementation returns <code>null</code>.
     *
     * @param agreementMethod
     * @return IndependentKeySelectorImpl.KeySelectorResultImpl
     * @throws KeySelectorException
     */
    protected KeySelectorResult select(AgreementMethod agreementMethod, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {
        return null;
    }

    /**
     * Override to access <code>X509Data</code> of the <code>KeyInfo</code> .
     * <p>
     * This implementation looks for the first certificate in <code>X509Data</code> that:<br>
     * - has a public key that is algorithm-compatible with the <code>AlgorithmMethod</code><br>
     * - if a name is given in the <code>X509Data</code>, the certificates matches that name<br>
     * - if <code>X509SKI</code> and <code>X509IssuerSerial</code> are given, those must match<br>
     * Any found CRLs are passed on in the result. This implementation only supports Purpose.VERIFY and Purpose.ENCRYPT.
     * <p>
     * If multiple certificates are found, the first one must have the above properties; all others might differ in their public
     * key. All found certificates will be returned in KeySelectorResult.certificates_.
     *
     * @param x509Data
     * @return IndependentKeySelectorImpl.KeySelectorResultImpl
     * @throws KeySelectorException
     */
    protected KeySelectorResult select(X509Data x509Data, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {

        /* This implementation supports VERIFY and ENCRYPT purpose. */
        if (purpose != null && purpose != Purpose.VERIFY && purpose != Purpose.ENCRYPT) {
            // A null purpose passes this check and is treated like VERIFY or ENCRYPT.
            failReason_ = "This KeySelector only supports " + Purpose.VERIFY + " and " + Purpose.ENCRYPT + ".";
            return null;
        }

        if (x509Data == null) {
            /* KeyInfo did not contain X509Data! */
            failReason_ = "No X509Data included in KeyInfo.";
            return null;
        }

        List certs = new ArrayList();
        List crls = new ArrayList();
        X509IssuerSerial issuerSerial = null;
        String subjectName = null;
        byte[] ski = null;

        List content = x509Data.getContent();
        // If X509SubjectName, X509SKI or X509IssuerSerial occurs more than once, only the last one
        // is used for matching.
        for (Object next : content) {
            if (next instanceof X509Certificate) {
                certs.add((X509Certificate) next);
            } else if (next instanceof X509CRL) {
                crls.add(next);
            } else if (next instanceof String) {
                subjectName = (String) next;
            } else if (next instanceof byte[]) {
                ski = (byte[]) next;
            } else if (next instanceof X509IssuerSerial) {
                issuerSerial = (X509IssuerSerial) next;
            }
        }
        if (certs.isEmpty()) {
            /* KeyInfo did not contain X509Certificates! */
            failReason_ = "No certificate included in X509Data.";
            return null;
        }

        /* convert all certs to iaik.x509.X509Certificate instances */
        X509Certificate[] xmlSigCerts = (X509Certificate[]) certs
                .toArray(new X509Certificate[certs.size()]);
        // The list is refilled with the converted chain; if conversion throws a certificate error
        // it stays empty, the loop below does not run, and null is returned with the parse reason
        // set.
        certs.clear();
        try {
            certs.addAll(Arrays.asList(convertCertificateChain(xmlSigCerts)));
        } catch (Exception e) {
            // The exception is matched by class name so no certificate library is needed at
            // compile time; any name containing "CertificateException" counts.
            if (e.getClass().getName().indexOf("CertificateException") != -1) {
                failReason_ = "Error parsing certificate(s) in KeyInfo.";
            } else {
                throw new KeySelectorException(e);
            }
        }

        PublicKey previousPubKey = null;

        for (Iterator ks = certs.iterator(); ks.hasNext();) {
            X509Certificate xmlSigCert = (X509Certificate) ks.next();

            // The loop returns on the first certificate that passes all checks and on the first
            // that fails one, so in effect only the first certificate is fully checked, apart from
            // the public-key comparison.
            boolean certificateMatch = true;

            PublicKey publicKey = xmlSigCert.getPublicKey();

            // The reason is cleared per certificate; the issuer checks below append to it with +=,
            // so it must start as an empty string, not null.
            failReason_ = "";

            try {
                // Assumes method is non-null here; the translateKey result is discarded and only
                // serves to check the key fits the algorithm.
                KeyFactory kf = KeyFactory.getInstance(method.getAlgorithm());
                kf.translateKey(publicKey);
            } catch (NoSuchAlgorithmException nsae) {
                failReason_ = "Public key in certificate does not match signature method \""
                        + method.getAlgorithm() + "\".";
                return null;
            } catch (InvalidKeyException ike) {
                failReason_ = "Invalid key for signature method \"" + method.getAlgorithm() + "\".";
                return null;
            }

            /*
             * Different certificates must contain the same public key.
             */
            if ((previousPubKey != null) && (!publicKey.equals(previousPubKey))) {
                failReason_ = "Two different certificates in KeyInfo neither belong "
                        + "to the same chain, nor contain the same public key.";
                return null;
            }

            previousPubKey = publicKey;

            // check for subjectName
            if (subjectName != null) {
                try {
                    certificateMatch &= matchSubjectDN(xmlSigCert, subjectName);
                    if (!certificateMatch) {
                        failReason_ = "KeyInfo X509SubjectName does not match SubjectDN of KeyInfo X509Certificate.";
                        return null;
                    }
                } catch (Exception e) {
                    // A subject-DN parse error only sets the reason and does not fail the match;
                    // the certificate can still be accepted.
                    if (e.getClass().getName().indexOf("RFC2253NameParserException") != -1) {
                        failReason_ = "Error parsing SubjectDN of certificate in KeyInfo.";
                    } else {
                        throw new KeySelectorException(e);
                    }
                }
            }

            // Check for subjectKeyIdentifier
            if (ski != null) {
                // X509SKI holds the plain key identifier; getExtensionValue wraps it in two DER
                // OCTET STRING headers (two bytes each for identifiers below 126 bytes).
                byte[] skiExt = xmlSigCert.getExtensionValue("2.5.29.14");
                certificateMatch &= skiExt != null && skiExt.length == ski.length + 4
                        && Arrays.equals(ski, Arrays.copyOfRange(skiExt, 4, skiExt.length));
                if (!certificateMatch) {
                    failReason_ = "X509SKI does not match SubjectDN of KeyInfo X509Certificate.";
                    return null;
                }
            }

            // check for issuerSerial
            if (issuerSerial != null) {
                try {
                    boolean dnMatch = true;
                    // The issuer DN and serial checks both run, so a failing DN and a failing
                    // serial each add their text to failReason_.
                    dnMatch &= matchIssuerDN(xmlSigCert, issuerSerial);
                    if (!dnMatch) {
                        failReason_ = "KeyInfo X509IssuerName does not match IssuerDN of KeyInfo X509Certificate. ";
                    }
                    certificateMatch &= dnMatch;

                    boolean snMatch = true;
                    snMatch &= matchIssuerSN(xmlSigCert, issuerSerial);
                    if (!snMatch) {
                        failReason_ += "KeyInfo X509SerialNumber does not match serial number of KeyInfo X509Certificate.";
                        certificateMatch = false;
                        return null;
                    }

                    // we did not add the DN- and SN-match statements above, as we want to evaluate each one.
                    // but if one failed, we cannot accept, so this is the same as (certificateMatch &= dnMatch && snMatch)
                    if (!certificateMatch) {
                        return null;
                    }

                } catch (Exception e) {
                    if (e.getClass().getName().indexOf("RFC2253NameParserException") != -1) {
                        failReason_ = "Error parsing IssuerDN of certificate in KeyInfo.";
                    } else {
                        throw new KeySelectorException(e);
                    }
                }
            }

            // if we found a match, return it
            if (certificateMatch) {
                // A null reason marks success, as opposed to the empty string set at the start of
                // each pass.
                failReason_ = null;
                return new X509KeySelectorResultImpl(publicKey, certs, crls);
            }
        }
        return null;
    }

    /**
     * Converts the given certificate chain in {@link X509Certificate}es if possible.
     * <p>
     * If the available backing certificate implementation is not on the classpath, certificates can be returned in their
     * base-{@link Certificate} interface.
     *
     * @param certs
     *          the certificate chain to convert.
     * @return the converted chain or {@code null} if the given chain was {@code null};
     * @throws KeySelectorException
     *          if the converting failed.
     */
    public static X509Certificate[] convertCertificateChain(Certificate[] certs) throws KeySelectorException {
        // Entries that are neither already the target class nor convertible, because the library
        // is absent, are passed through unconverted.
        if (certs == null) {
            return null;
        }
        X509Certificate[]  res = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++) {
            if (certificateClass != null && certificateClass.isInstance(certs[i])) {
                res[i] = (X509Certificate) certs[i];
            } else if (certificateConstructor != null) {
                try {
                    // Conversion goes through getEncoded, so the result is a new object parsed
                    // from the DER bytes; an encoding failure is wrapped as KeySelectorException.
                    res[i] = (X509Certificate) certificateConstructor.newInstance(new Object[] {certs[i].getEncoded()});
                } catch (Exception e) {
                    throw new KeySelectorException(e);
                }
            } else {
                res[i] = (X509Certificate) certs[i];
            }
        }
        return res;
    }

    /**
     * Hook for additional check of Serial Number in matches&lt;IssuerSerial&gt;.
     *
     * @param cert
     * @param issuerSerial
     * @return <code>true</code> if the serial number of the cert matches the one in the issuerSerial
     */
    protected boolean matchIssuerSN(X509Certificate cert, X509IssuerSerial issuerSerial) {
        // BigInteger equality, so leading zeros or sign encoding in the XML do not affect the
        // result.
        return issuerSerial.getSerialNumber().equals(cert.getSerialNumber());
    }

    /**
     * Hook for additional check of subjectName.
     *
     * @param cert
     * @param subjectName
     * @return <code>true</code> if the certificate matches the subject name
     */
    protected static boolean matchSubjectDN(X509Certificate cert, String subjectName) {
        return MatchDistinguishedName.equals(cert.getSubjectDN(), subjectName);
    }

    /**
     * Hook for additional check of IssuerDN in matches&lt;IssuerSerial&gt;.
     *
     * @param cert
     * @param issuerSerial
     * @return <code>true</code> if the IssuerDN of the cert matches the one in the issuerSerial
     * @throws KeySelectorException
     */
    protected static boolean matchIssuerDN(X509Certificate cert, X509IssuerSerial issuerSerial)
            throws KeySelectorException {
        return MatchDistinguishedName.equals(cert.getIssuerDN(), issuerSerial.getIssuerName());
    }

    /**
     * Override to access <code>KeyValue</code> of the <code>keyInfo</code>
     * <p>
     * This implementation converts a <code>PublicKey</code> found in <code>keyValue</code> to a default key of the
     * <code>AlgorithmMethod</code>
     *
     * @param keyValue
     * @param purpose
     * @param algorithm
     * @param context
     * @return IndependentKeySelectorImpl.KeySelectorResultImpl or <code>null</code> on failure
     * @throws KeySelectorException
     *             on an error accessing the PublicKey from the <code>keyValue</code>
     */
    protected KeySelectorResult select(KeyValue keyValue, Purpose purpose, AlgorithmMethod algorithm, XMLCryptoContext context)
            throws KeySelectorException {
        // Unlike the X509Data variant, a null purpose is rejected here because it is neither
        // VERIFY nor ENCRYPT.
        if ((keyValue == null) || (purpose != Purpose.VERIFY && purpose != Purpose.ENCRYPT)) {
            return null;
        }

        PublicKey publicKey;
        try {
            publicKey = keyValue.getPublicKey();
        } catch (KeyException e) {
            throw new KeySelectorException("Failed to get public key from KeyValue. "
                    + e.getMessage(), e);
        }
        Key tmpKey;
        try {
            // A missing factory or an unfitting key gives null rather than an exception, so other
            // KeyInfo entries can still supply a key.
            KeyFactory kf = KeyFactory.getInstance(algorithm.getAlgorithm());
            tmpKey = kf.translateKey(publicKey);
        } catch (InvalidKeyException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return new KeySelectorResultImpl(tmpKey);
    }

    /**
     * Override to access an <code>X509Certificate</code> found somewhere in <code>keyInfo</code>
     * <p>
     * This implementation converts the public key of the certificate to a default key of the
     * <code>AlgorithmMethod</code>
     *
     * @param cert
     * @param purpose
     * @param algorithm
     * @param context
     * @return IndependentKeySelectorImpl.X509KeySelectorResult or <code>null</code>
     * @throws KeySelectorException
     */
    protected KeySelectorResult select(X509Certificate cert, Purpose purpose, AlgorithmMethod algorithm, XMLCryptoContext context)
            throws KeySelectorException {
        if (purpose != Purpose.VERIFY && purpose != Purpose.ENCRYPT) {
            return null;
        }
        if (cert != null) {
            PublicKey tmpKey;
            try {
                KeyFactory kf = KeyFactory.getInstance(algorithm.getAlgorithm());
                tmpKey = (PublicKey) kf.translateKey(cert.getPublicKey());
            } catch (InvalidKeyException e) {
                return null;
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
            // The single certificate is wrapped in an immutable list of size one, and no CRLs are
            // reported.
            return new X509KeySelectorResultImpl(tmpKey, Collections.nCopies(1, cert), null);
        }
        return null;
    }

    /**
     * Choose a Key from all items checked from within <code>keyInfo</code> .
     * <p>
     * This implementation just selects the first <code>KeySelectorResult</code> of the list it was passed by the
     * <code>select</code> method.
     * <p>
     * Overriding this method could be for example to have some scoring model.
     *
     * @param keyInfo
     *            the KeyInfoHints
     * @param candidates
     *            the list of all checked KeySelectorResults
     * @return the KeySelectorResult of the chosen key, <code>null</code> if no key was favored
     */
    protected KeySelectorResult select(KeyInfoHints keyInfo, KeySelectorResult[] candidates) {
        // select(KeyInfo, ...) never passes an empty array, but overriding callers may.
        if (candidates.length == 0) {
            return null;
        } else {
            return candidates[0];
        }
    }

    /**
     * This is the last select method, meaning that this method is called at the end of a <code>select</code> process, allowing
     * the implementation to override the <code>select</code> method in order to add external lookups, in case the information
     * given by the keyInfo are not sufficient to find a key.
     * <p>
     * This implementation returns <code>null</code>.
     *
     * @param purpose
     * @param method
     * @param context
     * @return IndependentKeySelectorImpl.KeySelectorResultImpl
     * @throws KeySelectorException
     */
    protected KeySelectorResult select(Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {
        return null;
    }

    /**
     * Get the failure reason after an unsuccessful key resolution.
     *
     * @return A short textual description about why the key resolution failed.
     */
    public String getFailReason() {
        return failReason_;
    }

    /**
     * A <code>KeyInfo</code> implementation that serves as a holder of the information given in a <code>KeyInfo</code>
     * <p>
     * Inspection of <code>KeyInfo</code> is very much application specific and therefore this class does not do a lot more, than
     * store the <code>KeyInfo</code> elements when parsing it.
     */
    public static class KeyInfoHints implements KeyInfo {
        /**
         * The last <code>EncryptedKey</code> found in the <code>KeyInfo</code>
         */
        protected EncryptedKey encryptedKey_;
        /**
         * The last <code>AgreementMethod</code> found in the <code>KeyInfo</code>
         */
        protected AgreementMethod agreementMethod_;
        /**
         * The last <code>KeyValue</code> found in the <code>KeyInfo</code>
         */
        protected KeyValue keyValue_;
        /**
         * The last <code>KeyName</code> found in the <code>KeyInfo</code>
         */
        protected KeyName keyName_;
        /**
         * All <code>X509Data</code> s found in the <code>KeyInfo</code>
         */
        protected List x509Data_;
        /**
         * A raw X509 certificate found within a RetrievalMethod.
         */
        protected X509Certificate rawCert_;
        /**
         * The URIs of the <code>RetrievalMethod</code>s being dereferenced, outermost first.
         */
        protected List retrievalChain_ = new ArrayList();

        /**
         * The decorated <code>KeyInfo</code>
         */
        private KeyInfo keyInfo;

        /**
         * Create a default KeyInfoHints.
         *
         * @param keyInfo
         *            the actual keyInfo to create the KeyInfoHints from
         * @param context
         *            XMLCryptoContext passed from from <code>XMLSignature</code> / <code>XMLEncryption</code>
         * @throws KeySelectorException
         *            under the same conditions as <code>collectKeyInfo</code> throws KeySelectorException
         */
        public KeyInfoHints(KeyInfo keyInfo, XMLCryptoContext context) throws KeySelectorException {
            encryptedKey_ = null;
            agreementMethod_ = null;
            keyValue_ = null;
            keyName_ = null;
            // x509Data_ is always a non-null list so select can call isEmpty on it without a null
            // check.
            x509Data_ = new ArrayList();
            rawCert_ = null;

            // With no KeyInfo the hints stay empty and the delegating KeyInfo methods throw
            // NullPointerException, because keyInfo stays null.
            if (keyInfo == null) {
                return;
            }

            this.keyInfo = keyInfo;

            Iterator iter = this.getContent().iterator();
            while (iter.hasNext()) {
                collectKeyInfo((XMLStructure) iter.next(), context);
            }
        }

        /**
         * Hook for access to keyname, which was found within the <code>KeyInfo</code> .
         * <p>
         * The default implementation just returns the keyName_ field.
         *
         * @return A KeyName
         */
        protected KeyName getKeyName() {
            return keyName_;
        }

        /**
         * Hook for extended <code>KeyInfo</code> content ( other than the hinted allowed types) or special <code>RetrievalMethod</code>
         * s.
         * <p>
         * This implementation just stores the respective <code>KeyInfo</code> elements of the according hinted fields. See
         * {@link KeyInfoHints}
         *
         * @param keyInfo
         * @param context
         * @throws KeySelectorException
         */
        protected void collectKeyInfo(XMLStructure keyInfo, XMLCryptoContext context)
                throws KeySelectorException {
            if (keyInfo instanceof EncryptedKey) {
                // Single-valued hints keep only the last occurrence; X509Data is the only element
                // type that accumulates.
                encryptedKey_ = (EncryptedKey) keyInfo;
            } else if (keyInfo instanceof AgreementMethod) {
                agreementMethod_ = (AgreementMethod) keyInfo;
            } else if (keyInfo instanceof KeyValue) {
                keyValue_ = (KeyValue) keyInfo;
            } else if (keyInfo instanceof KeyName) {
                keyName_ = (KeyName) keyInfo;
            } else if (keyInfo instanceof X509Data) {
                x509Data_.add(keyInfo);
            } else if (keyInfo instanceof RetrievalMethod) {
                dereferenceRetrievalMethod((RetrievalMethod) keyInfo, context);
            }
        }

        /**
         * Dereference a <code>RetrievalMethod</code> in the <code>KeyInfo</code> .
         * <p>
         * This implementation retrieves the target as <code>OctetStreamData</code> or as <code>NodeSetData</code>, in the former
         * case the data is parsed to a document; the result is wrapped in a new <code>KeyInfo</code> element.
         *
         * <p>
         * For the type rawX509Certificate the dereferenced data is parsed as a raw X.509 certificate and stored
         * for further processing.
         *
         * @param retrievalMethod
         * @param context
         * @throws KeySelectorException
         *             on any error in dereferencing the RetrievalMethod
         */
        protected void dereferenceRetrievalMethod(RetrievalMethod retrievalMethod,
                                                  XMLCryptoContext context) throws KeySelectorException {
            // need to handle type http://www.w3.org/2000/09/xmldsig#rawX509Certificate differently,
            // no match for collectKeyInfo, so dereference and use the certificate from here.
            if ("http://www.w3.org/2000/09/xmldsig#rawX509Certificate".equals(retrievalMethod
                    .getType())) {

                Data data;
                try {
                    data = retrievalMethod.dereference(context);
                } catch (URIReferenceException e) {
                    throw new KeySelectorException(
                            "Failed to get certificate from RetrievalMethod, " + e.getMessage(), e);
                }
                // A raw certificate must arrive as octets; a node-set dereference is rejected.
                if (!(data instanceof OctetStreamData)) {
                    throw new KeySelectorException("The RetrievalMethod is of Type='"
                            + "http://www.w3.org/2000/09/xmldsig#rawX509Certificate"
                            + "'. Therefore, the dereferenced data must be a valid certificate.");
                }
                OctetStreamData retrievedData = (OctetStreamData) data;
                InputStream targetStream = retrievedData.getOctetStream();
                try {
                    rawCert_ = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(targetStream);
                } catch (CertificateException e) {
                    throw new KeySelectorException(
                            "The RetrievalMethod is of Type='"
                                    + "http://www.w3.org/2000/09/xmldsig#rawX509Certificate"
                                    + "'. Therefore, the dereferenced data must be a valid certificate. "
                                    + e.getMessage(), e);
                } finally {
                    try {
                        targetStream.close();
                    } catch (IOException e) {
                        // the certificate is already read
                    }
                }

            } else {
                Document targetDoc;
                Node newKeyInfoNode;
                Element newKeyInfoElem;

                Node targetNode;
                Data data;
                // A RetrievalMethod that leads back to a URI of its own chain is refused before it
                // is dereferenced again.
                if (retrievalChain_.contains(retrievalMethod.getURI())) {
                    throw new KeySelectorException("RetrievalMethod '" + retrievalMethod.getURI()
                            + "' refers back to itself.");
                }
                try {
                    data = retrievalMethod.dereference(context);
                } catch (URIReferenceException e) {
                    throw new KeySelectorException("Failed to dereference RetrievalMethod."
                            + e.getMessage(), e);
                }

                // if the data is a nodeset, find the first comprised element node to build a new <KeyInfo> element from it
                if (data instanceof NodeSetData) {
                    targetNode = null;

                    Iterator iter = ((NodeSetData) data).iterator();
                    // Only the first element node of the node-set is used; text, comments and
                    // later elements are ignored.
                    while (iter.hasNext() && (targetNode == null)) {
                        Node next = (Node) iter.next();
                        if (next.getNodeType() == Node.ELEMENT_NODE) {
                            targetNode = next;
                        }
                    }
                    if (targetNode == null) {
                        throw new KeySelectorException(
                                "Dereferencing RetrievalMethod did not return an XML element.");
                    }

                    try {
                        targetDoc = DOMUtils.newDocument(new Boolean(true), null, null);
                    } catch (ParserConfigurationException e) {
                        throw new KeySelectorException("Failed to dereference RetrievalMethod."
                                + e.getMessage(), e);
                    }

                    newKeyInfoNode = targetDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
                    targetDoc.appendChild(newKeyInfoNode);
                    newKeyInfoElem = (Element) newKeyInfoNode;
                    // The node is imported deep into a fresh document so it can be wrapped in a
                    // new KeyInfo element without changing the source document.
                    newKeyInfoElem.appendChild(targetDoc.importNode(targetNode, true));
                } else {
                    // parse the document from the indicated target
                    OctetStreamData retrievedData = (OctetStreamData) data;
                    InputStream targetStream;
                    targetStream = retrievedData.getOctetStream();

                    try {
                        targetDoc = DOMUtils.parse(targetStream, retrievedData.getURI(), (String) null,
                                context);
                    } catch (SAXException e) {
                        throw new KeySelectorException(
                                "Failed to parse Document dereferenced from RetrievalMethod."
                                        + e.getMessage(), e);
                    } catch (IOException e) {
                        throw new KeySelectorException(
                                "Failed to parse Document dereferenced from RetrievalMethod."
                                        + e.getMessage(), e);
                    } catch (ParserConfigurationException e) {
                        throw new KeySelectorException("Failed to dereference RetrievalMethod."
                                + e.getMessage(), e);
                    }

                    // we need to replace the Document's root element, as we have a new KeyInfo Element
                    newKeyInfoNode = targetDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo");
                    Element rootElem = targetDoc.getDocumentElement();
                    // The parsed root is moved under a new KeyInfo root so it unmarshals as
                    // KeyInfo content.
                    targetDoc.replaceChild(newKeyInfoNode, rootElem);
                    newKeyInfoNode.appendChild(rootElem);
                }

                // unmarshal the new KeyInfo element
                KeyInfoFactory kiFactory = KeyInfoFactory.getInstance("DOM");
                KeyInfo keyInfo;
                try {
                    keyInfo = kiFactory.unmarshalKeyInfo(new DOMStructure(targetDoc
                            .getDocumentElement()));
                } catch (MarshalException e) {
                    throw new KeySelectorException(
                            "Failed to unmarshal KeyInfo type from dereferenced RetrievalMethod."
                                    + e.getMessage(), e);
                }

                // an intermediate KeyInfoHints extraction is made so dereferencing RetrievalMethod works transitive
                List keyInfoContents = keyInfo.getContent();
                if (keyInfoContents.isEmpty()) {
                    throw new KeySelectorException(
                            "Dereferencing RetrievalMethod did not return an KeyInfo element.");
                } else {
                    // Only the first child is collected; a dereferenced RetrievalMethod is passed
                    // back through collectKeyInfo, so chained retrievals resolve; the chain of
                    // URIs being followed is kept for the check above.
                    retrievalChain_.add(retrievalMethod.getURI());
                    collectKeyInfo((XMLStructure) keyInfoContents.get(0), context);
                    retrievalChain_.remove(retrievalMethod.getURI());
                }
            }

        }

        /**
         * {@inheritDoc}
         * <p>
         * Delegates to decorated {@code keyInfo}.
         *
         * @return {@code KeyInfo} contents
         */
        public List getContent() {
            return keyInfo.getContent();
        }

        /**
         * {@inheritDoc}
         * <p>
         * Delegates to decorated {@code keyInfo}.
         *
         * @return id of {@code KeyInfo}
         */
        public String getId() {
            return keyInfo.getId();
        }

        /**
         * {@inheritDoc}
         * <p>
         * Delegates to decorated {@code keyInfo}.
         */
        public boolean isFeatureSupported(String feature) {
            return keyInfo.isFeatureSupported(feature);
        }

        /**
         * {@inheritDoc}
         * <p>
         * Delegates to decorated {@code keyInfo}.
         */
        public void marshal(XMLStructure parent, XMLCryptoContext context) throws MarshalException {
            keyInfo.marshal(parent, context);
        }

    }

    /**
     * Container class for selected X.509 certificates.
     */
    public static class X509KeySelectorResultImpl implements X509KeySelectorResult {
        // All X509Certificates found in the KeyInfo
        protected List certificates_;

        // All X509CRLs found in the KeyInfo
        protected List crls_;

        // The found key
        protected Key key_;

        /**
         * Construct X509KeySelectorResultImpl from a key, all specified certs and CRLs. The X509Certificate that was taken for
         * key selection must be the first certificate in the List.
         *
         * @param key
         *            this result's key
         * @param certs
         *            all certificates found in the KeyInfo
         * @param crls
         *            all CRLs found in the KeyInfo
         */
        public X509KeySelectorResultImpl(Key key, List certs, List crls) {
            this.key_ = key;
            this.certificates_ = certs;
            this.crls_ = crls;
        }

        /**
         * @return a list of X509Certificates or an empty list
         */
        public List getCertificates() {
            // The returned views are read-only, but they reflect later changes to the list passed
            // to the constructor.
            return certificates_ == null ? Collections.EMPTY_LIST : Collections
                    .unmodifiableList(certificates_);
        }

        /**
         * @return a list of X509CRLs or an empty list
         */
        public List getCRLs() {
            return crls_ == null ? Collections.EMPTY_LIST : Collections.unmodifiableList(crls_);
        }

        /**
         * @return the found key
         */
        public Key getKey() {
            return key_;
        }
    }

    /**
     * Default implementation of KeySelectorResult
     */
    public static class KeySelectorResultImpl implements KeySelectorResult {
        protected Key key_;

        public KeySelectorResultImpl() {
            // NOP
        }

        public KeySelectorResultImpl(Key key) {
            this.key_ = key;
        }

        /**
         * Get the key.
         *
         * @return key
         */
        public Key getKey() {
            return this.key_;
        }

        /**
         * Set the key.
         *
         * @param key
         */
        public void setKey(Key key) {
            this.key_ = key;
        }
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
