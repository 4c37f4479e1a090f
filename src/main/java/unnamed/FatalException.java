/*
 * Unchecked exception that carries only a message, with no cause.
 */
package unnamed;

public final class FatalException extends RuntimeException {

    public FatalException(String message) {
        super(message);
    }
}
