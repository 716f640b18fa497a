package iaik.xml.filter.impl.dsig;

/**
 * Thrown when an XPath expression of a filter transform cannot be compiled or evaluated.
 */
public class XPathException extends Exception {

  /**
   * Creates an XPathException.
   *
   * @param message
   *          the detail message
   * @param cause
   *          the underlying exception
   */
  public XPathException(String message, Throwable cause) {
    // The cause, such as an XPathExpressionException, is kept for getCause.
    super(message, cause);
  }
}
