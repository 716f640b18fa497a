/*
 * Adapts XML Encryption RSA-OAEP parameters to a PKCS#1 OAEP cipher. An engineInit call with an
 * RSAOAEPParameterSpec converts it through XML2PKCS1Spec and hands the PKCS#1 spec on to the
 * RSAProxyCipher chain. Any other spec, AlgorithmParameters objects and init calls without
 * parameters are passed on unchanged. Input buffering until doFinal is inherited from
 * RSAProxyCipher.
 */
package iaik.xml.crypto.alg.cipher;

import iaik.asn1.OCTET_STRING;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs1.RSAOaepParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.NoSuchPaddingException;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.enc.spec.RSAOAEPParameterSpec;

/**
 * Proxy cipher for RSA with OAEP padding. XML encryption OAEP parameter specs
 * are converted to PKCS#1 OAEP parameter specs before being passed on.
 */
public class RSAOAEPProxyCipher extends RSAProxyCipher {

	/**
	 * Converts an XML Encryption OAEP spec to the PKCS#1 form. The digest URI is mapped to an
	 * AlgorithmID, mask generation is always the PKCS#1 default, and the label goes into
	 * pSpecified.
	 */
	protected static final RSAOaepParameterSpec XML2PKCS1Spec(RSAOAEPParameterSpec oaepParamSpec) throws InvalidParameterSpecException {
		DigestMethod digestMethod = oaepParamSpec.getDigestMethod();
		AlgorithmID digestAlgorithmID = null;
		// Example: the URI DigestMethod.SHA256 selects a clone of AlgorithmID.sha256, and any URI
		// other than these six ends in an InvalidParameterSpecException.
		if (DigestMethod.SHA1.equals(digestMethod.getAlgorithm())) {
			digestAlgorithmID = (AlgorithmID)AlgorithmID.sha1.clone();
		}
		else if (DigestMethod.SHA256.equals(digestMethod.getAlgorithm())) {
			digestAlgorithmID = (AlgorithmID)AlgorithmID.sha256.clone();
		}
		else if (DigestMethod.SHA384.equals(digestMethod.getAlgorithm())) {
			digestAlgorithmID = (AlgorithmID)AlgorithmID.sha384.clone();
		}
		else if (DigestMethod.SHA512.equals(digestMethod.getAlgorithm())) {
			digestAlgorithmID = (AlgorithmID)AlgorithmID.sha512.clone();
		}
		else if (DigestMethod.RIPEMD160.equals(digestMethod.getAlgorithm())) {
			digestAlgorithmID = (AlgorithmID)AlgorithmID.ripeMd160.clone();
		}
		else if ("http://www.w3.org/2001/04/xmldsig-more#md5".equals(digestMethod.getAlgorithm())) {
			digestAlgorithmID = (AlgorithmID)AlgorithmID.md5.clone();
		}
		else {
			throw new InvalidParameterSpecException("Illegal DigestMethod '"+digestMethod+"' specified in RSAOAEPParameterSpec.");
		}
		// The shared constant is cloned because setParameter below changes it; setting the label
		// on AlgorithmID.pSpecified itself would alter that object for every later caller.
		AlgorithmID oaepParamsAlgorithmID = (AlgorithmID)AlgorithmID.pSpecified.clone();
		byte[] oaepParams = oaepParamSpec.getOAEPParams();
		// With a null label, pSpecified is left without an explicit parameter.
		if (oaepParams != null) {
			oaepParamsAlgorithmID.setParameter(new OCTET_STRING(oaepParams));
		}
		return new RSAOaepParameterSpec(digestAlgorithmID, RSAOaepParameterSpec.DEFAULT_MASK_GEN_ALGORITHM, oaepParamsAlgorithmID);
	}

	public RSAOAEPProxyCipher() throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		super();
	}

	/**
	 * Name the proxy uses for RSA with OAEP padding; the digest and the label are not part of it
	 * and come from the converted spec instead.
	 */
	protected String getCipherName() {
		return "RSA/ECB/OAEP";
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		// params are passed on to the wrapped cipher unchanged
		super.engineInit(opmode, key, params, random);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (params instanceof RSAOAEPParameterSpec) {
			try {
				super.engineInit(opmode, key, XML2PKCS1Spec((RSAOAEPParameterSpec)params), random);
			}
			catch (InvalidParameterSpecException ex) {
				// The conversion failure is rethrown as the checked type that init declares for
				// bad parameters, keeping its message.
				throw new InvalidAlgorithmParameterException(ex.getMessage());
			}
		}
		else {
			super.engineInit(opmode, key, params, random);
		}
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		super.engineInit(opmode, key, random);
	}

}
