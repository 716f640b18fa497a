// Stand-in for the vendor's elliptic-curve library (ECStandardizedParameterFactory), written from this project's callers; backed by java.security.spec.
package iaik.security.ec.common;

import iaik.security.ec.math.field.BinaryFieldByIrreducibleFactory;
import iaik.security.ec.math.field.Field;
import iaik.security.ec.math.field.PrimeFieldByPrimeFactory;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;

/**
 * Looks up the domain parameters of named curves, from the JDK's "EC" AlgorithmParameters.
 */
public final class ECStandardizedParameterFactory {

    private ECStandardizedParameterFactory() {
    }

    /**
     * @param oid the dotted OID of a named curve
     * @return its domain parameters (with the OID recorded), or <code>null</code> if the curve is unknown
     */
    public static ECParameterSpec getParametersByOID(String oid) {
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(new ECGenParameterSpec(oid));
            java.security.spec.ECParameterSpec spec = ap.getParameterSpec(java.security.spec.ECParameterSpec.class);
            java.security.spec.EllipticCurve c = spec.getCurve();
            Field field = (c.getField() instanceof ECFieldFp)
                ? PrimeFieldByPrimeFactory.getField(((ECFieldFp) c.getField()).getP())
                : BinaryFieldByIrreducibleFactory.getField(((ECFieldF2m) c.getField()).getReductionPolynomial());
            EllipticCurve curve = EllipticCurve.getCurve(field, c.getA(), c.getB(), spec.getOrder(), c.getSeed());
            return new ECParameterSpec(curve, spec.getGenerator(), spec.getOrder(), spec.getCofactor(),
                ap.getParameterSpec(ECGenParameterSpec.class).getName());
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
