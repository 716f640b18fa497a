package iaik.xml.crypto.alg;

import java.security.NoSuchAlgorithmException;

/**
 * A {@link NoSuchAlgorithmException} that keeps the failure (e.g. a missing provider or padding)
 * that made the algorithm unavailable.
 */
public class NoSuchAlgorithmWithCauseException extends NoSuchAlgorithmException {

  private static final long serialVersionUID = 1L;

  /**
   * @param msg the detail message
   * @param cause the failure that made the algorithm unavailable
   */
  public NoSuchAlgorithmWithCauseException(String msg, Throwable cause) {
    // The cause goes directly to NoSuchAlgorithmException, so getCause returns it and stack traces
    // show it.
    super(msg, cause);
  }
}
