package iaik.xml.crypto.alg;

/**
 * Unchecked form of a failed algorithm lookup, thrown where the checked exception cannot be
 * declared; the original failure is the cause.
 */
public class NoSuchAlgorithmRuntimeException extends RuntimeException {

  /**
   * Kept at 1 so serialized instances stay readable while the fields stay unchanged.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param msg the detail message
   * @param cause the failure that made the algorithm unavailable
   */
  public NoSuchAlgorithmRuntimeException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
