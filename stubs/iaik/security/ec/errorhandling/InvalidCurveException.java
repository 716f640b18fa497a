// Stand-in for the vendor's elliptic-curve library (InvalidCurveException), written from this project's callers; backed by java.security.spec.
package iaik.security.ec.errorhandling;

import java.security.GeneralSecurityException;

/**
 * Thrown when the parameters of an elliptic curve do not describe a valid curve.
 */
public class InvalidCurveException extends GeneralSecurityException {

    /**
     * @param msg the detail message
     * @param cause the cause
     */
    public InvalidCurveException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
