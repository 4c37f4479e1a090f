/*
 * Unchecked exception that carries only a message string.
 */
package unnamed;

public final class AppError extends RuntimeException {
  public AppError(String message) {
    super(message);
  }
}
