package iaik.xml.crypto.utils;

/**
 * Thrown if a URI cannot be parsed or resolved (see {@link URI}).
 */
public class URIException extends Exception {

  /**
   * Creates an exception with a message.
   *
   * @param message the message
   */
  public URIException(String message) {
    super(message);
  }

  /**
   * Creates an exception with a message and the exception that caused it.
   *
   * @param message the message
   * @param cause   the cause
   */
  public URIException(String message, Exception cause) {
    // The cause is kept, so the underlying parse or resolution failure stays available through
    // getCause.
    super(message, cause);
  }
}
