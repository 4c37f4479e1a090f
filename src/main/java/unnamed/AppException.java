/*
 * Unchecked exception carrying only a message; unlike AppError it can be subclassed.
 */
package unnamed;

public class AppException extends RuntimeException {
  public AppException(String message) {
    super(message);
  }
}
