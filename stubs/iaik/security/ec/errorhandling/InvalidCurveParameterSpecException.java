// Stand-in for the vendor's elliptic-curve library (InvalidCurveParameterSpecException), written from this project's callers; backed by java.security.spec.
package iaik.security.ec.errorhandling;

import java.security.GeneralSecurityException;

/**
 * Thrown when domain parameters (base point, order, cofactor) do not fit together.
 * Deliberately not a subclass of {@link InvalidCurveException}.
 */
public class InvalidCurveParameterSpecException extends GeneralSecurityException {

    /**
     * @param msg the detail message
     * @param cause the cause
     */
    public InvalidCurveParameterSpecException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
